/*
 * A Binder interface that adds no calls of its own. Stub is the local side: it registers itself
 * under DESCRIPTOR and answers only the interface-descriptor query. asInterface returns the
 * same-process Stub when queryLocalInterface finds one, and otherwise wraps the remote binder in
 * ApplicationThreadProxy.
 */
package com.bytedance.frameworks.plugin.am;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApplicationThread extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements IApplicationThread {

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return this
            // object, which asInterface relies on.
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationThread asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is returned directly, so calls skip IPC.
            if (iin != null && iin instanceof IApplicationThread) {
                return ((IApplicationThread) iin);
            }
            return new ApplicationThreadProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Interface queries get DESCRIPTOR written back; every other code falls through to
            // Binder's default handling.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class ApplicationThreadProxy implements IApplicationThread {
            private IBinder remote;

            ApplicationThreadProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing the proxy back across IPC reaches the
                // original stub.
                return this.remote;
            }

        }

    }



    static final String DESCRIPTOR = "com.bytedance.frameworks.plugin.am.IApplicationThread";
}
