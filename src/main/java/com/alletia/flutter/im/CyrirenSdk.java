/*
 * Exposes one remote boolean query, isEnabled, across Binder. Stub is the serving side: a subclass
 * implements isEnabled, and onTransact unpacks incoming calls and writes the answer. Proxy is the
 * calling side: it packs the call, sends it and reads the reply. asInterface hands same-process
 * callers the Stub itself and gives others a Proxy, so both sides must agree on the descriptor and
 * transaction code.
 */
package com.alletia.flutter.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CyrirenSdk extends IInterface {

    abstract class Stub extends Binder implements CyrirenSdk {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.alletia.flutter.im.ICyrirenSDK interface, generating a proxy if
         * needed.
         */
        public static CyrirenSdk asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match is returned as is, so in-process calls skip parceling entirely.
            if (((iin != null) && (iin instanceof CyrirenSdk))) {
                return ((CyrirenSdk) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every user-defined transaction code must carry this interface's token
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers the standard interface-name query with the descriptor; this code lies
                // outside the user range, so no token check runs for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    boolean _result = isEnabled();
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; Proxy.isEnabled reads any nonzero int as
                    // true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements CyrirenSdk {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isEnabled, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded, and must come before
                    // readInt because writeNoException is written ahead of the result.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        private static final String DESCRIPTOR = "com.alletia.flutter.im.ICyrirenSDK";

        private static final int TRANSACTION_isEnabled = android.os.IBinder.FIRST_CALL_TRANSACTION;
    }

    /**
     * @return boolean
     * @throws RemoteException
     */
    boolean isEnabled() throws RemoteException;
}
