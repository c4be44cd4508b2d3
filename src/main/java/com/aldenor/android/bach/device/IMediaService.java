/*
 * Defines the playback service's binder interface along with both ends of its transport. A caller
 * gets an IMediaService through Stub.asInterface, which returns the local object when it is in the
 * same process and a Proxy otherwise. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends them under its method code, and then reads back an exception
 * marker and any result. On the service side, onTransact checks the token, reads the arguments in
 * the same order, calls the Stub subclass's implementation and writes the reply.
 */
package com.aldenor.android.bach.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.aldenor.android.db.Media;

/**
 * Binder contract for controlling playback; codes 1 to 5 map to isPlaying, setDataSource, play,
 * registerListener and unregisterListener in that order on both sides.
 */
public interface IMediaService extends IInterface {
    /**
     * A Stub subclass in the service implements these methods; through a Proxy, any of them can
     * throw RemoteException when the binder call fails.
     */
    boolean isPlaying() throws RemoteException;

    void play(Media media) throws RemoteException;

    void registerListener(MediaInfoListener mediaInfoListener) throws RemoteException;

    /**
     * The first argument travels as an int and the second as a string; a null string arrives as
     * null.
     */
    void setDataSource(int i, String str) throws RemoteException;

    void unregisterListener(MediaInfoListener mediaInfoListener) throws RemoteException;

    /**
     * Subclasses supply the five methods, and the Stub object itself is the binder handed to
     * clients.
     */
    public static abstract class Stub extends Binder implements IMediaService {

        /**
         * Used when the binder belongs to another process; it forwards every call through
         * transact.
         */
        private static class Proxy implements IMediaService {
            /**
             * The binder of the service object in the other process, through which every call
             * goes.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder, so passing a Proxy back across a boundary sends the
                // original service binder.
                return remote;
            }

            public boolean isPlaying() throws RemoteException {
                // Any nonzero int in the reply means playing; only 0 gives false.
                boolean playing = true;
                // Both parcels come from the pool and are returned to it in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must equal the descriptor enforced in onTransact, which differs from the
                    // listener's descriptor.
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaService");
                    // Flags 0 makes the call synchronous: the caller blocks until the service has
                    // answered.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the service side wrote into the reply. It has to
                    // be read before the result, because the marker comes first in the reply.
                    reply.readException();
                    if (reply.readInt() == 0) {
                        playing = false;
                    }
                    return playing;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * MediaService reads the int as a command code and the string as a vid.
             */
            public void setDataSource(int sourceType, String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaService");
                    // The int is written before the string; onTransact reads them in this same
                    // order.
                    data.writeInt(sourceType);
                    data.writeString(url);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Media is written by its own writeToParcel and rebuilt by Media.CREATOR on the other
             * side, so the two must agree on field order.
             */
            public void play(Media media) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaService");
                    // A leading 1 or 0 marks whether a Media follows, so null can cross the
                    // boundary; onTransact reads this flag before calling the CREATOR.
                    if (media != null) {
                        data.writeInt(1);
                        media.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerListener(MediaInfoListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaService");
                    // The listener travels as a binder, so the service receives a Proxy that calls
                    // back into this process; null is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterListener(MediaInfoListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaService");
                    // Unregistering sends the same binder as registering, so the service can match
                    // on the binder identity rather than on the proxy object.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it when
            // caller and service share a process.
            attachInterface(this, "com.aldenor.android.bach.device.IMediaService");
        }

        /**
         * A null binder gives null, so callers must check the result before using it.
         */
        public static IMediaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.aldenor.android.bach.device.IMediaService");
            // A binder from another process has no local interface and is wrapped in a Proxy. A
            // local object is returned as it is, and its methods are then called directly without
            // any parcels.
            if (iin == null || !(iin instanceof IMediaService)) {
                return new Proxy(obj);
            }
            return (IMediaService) iin;
        }

        public IBinder asBinder() {
            // The Stub is itself the binder, so it returns itself.
            return this;
        }

        /**
         * For calls from another process this runs on a binder thread, not on the main thread.
         * Each case returns true once it has handled its code.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case 1:
                    // A call whose token does not match this descriptor is rejected with a
                    // SecurityException before any argument is read.
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaService");
                    _result = isPlaying();
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0 to match the Proxy's readInt check.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaService");
                    setDataSource(data.readInt(), data.readString());
                    // The no-exception marker is written even for void methods, because the Proxy
                    // always calls readException first.
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaService");
                    // A zero flag yields null, so play must accept a null Media.
                    play(data.readInt() != 0 ? Media.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaService");
                    // asInterface returns null for a null binder, so registerListener can receive
                    // null.
                    registerListener(MediaInfoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaService");
                    unregisterListener(MediaInfoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    // Answers the platform's query for the interface descriptor.
                    reply.writeString("com.aldenor.android.bach.device.IMediaService");
                    return true;
                default:
                    // Codes not handled above fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
