/*
 * Declares a one-method binder interface and the receiving side of its transaction. Stub registers
 * itself under DESCRIPTOR. For FIRST_CALL_TRANSACTION, onTransact checks the interface token and
 * writes a no-exception header, then isDebugMode() as the int 1 or 0. Any other code goes to
 * Binder's default handling.
 */
package com.alletia.flutter.ids;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of this package's CyrirenBGService: whether the club screen is open.
 */
public interface ICyrirenService extends IInterface {

    abstract class Stub extends Binder implements ICyrirenService {
        private static final String DESCRIPTOR = "com.alletia.flutter.ids.ICyrirenService";
        private static final int TRANSACTION_isDebugMode = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_isDebugMode) {
                // Throws SecurityException unless the caller wrote DESCRIPTOR as the interface
                // token first.
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(isDebugMode() ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    boolean isDebugMode() throws RemoteException;
}
