/*
 * Declares a Binder interface with two callbacks, each carrying a string and an int, plus the Stub
 * and Proxy pair that carries those calls between processes. A caller turns an IBinder into this
 * interface with Stub.asInterface. It then either calls the local object directly or goes through
 * Proxy, which writes the interface token, the string and the int into a parcel and transacts code
 * 1 or 2. On the receiving side, Stub.onTransact checks the token, reads the string and int back
 * in the same order and dispatches to the abstract method that a subclass implements.
 */
package com.aldenor.android.bach.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MediaInfoListener extends IInterface {
    void onMediaInfo(String str, int i) throws RemoteException;

    void onMediaEvent(String str, int i) throws RemoteException;

    public static abstract class Stub extends Binder implements MediaInfoListener {

        /**
         * Client-side view of a listener in another process; it holds only the remote binder and
         * marshals each call into a transaction.
         */
        private static class Proxy implements MediaInfoListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onMediaInfo(String msg, int what) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaInfoListener");
                    data.writeString(msg);
                    data.writeInt(what);
                    // Flags 0 makes the transaction synchronous, so this blocks until the remote
                    // onMediaInfo returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onMediaEvent(String msg, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldenor.android.bach.device.IMediaInfoListener");
                    data.writeString(msg);
                    data.writeInt(status);
                    // Code 2 must match the case that dispatches to onMediaEvent in onTransact.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object when caller and implementation share a process.
            attachInterface(this, "com.aldenor.android.bach.device.IMediaInfoListener");
        }

        /**
         * Returns null for a null binder, the local object itself when the descriptor matches, and
         * a Proxy otherwise.
         */
        public static MediaInfoListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.aldenor.android.bach.device.IMediaInfoListener");
            if (iin == null || !(iin instanceof MediaInfoListener)) {
                return new Proxy(obj);
            }
            return (MediaInfoListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Fails the call when the parcel's token differs from the descriptor, so a
                    // parcel meant for another interface is not read as arguments.
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaInfoListener");
                    onMediaInfo(data.readString(), data.readInt());
                    // Writing the no-exception header is what lets the Proxy's readException
                    // return normally.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.aldenor.android.bach.device.IMediaInfoListener");
                    onMediaEvent(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query with the same string the token uses.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.aldenor.android.bach.device.IMediaInfoListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
