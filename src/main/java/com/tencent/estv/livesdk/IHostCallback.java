/*
 * A Proxy packs each call into a Parcel, and the Stub's onTransact unpacks it in the same order
 * and runs the implementation. Both calls are blocking two-way transactions. The caller waits for
 * the reply and gets back any exception the other side wrote.
 */
package com.tencent.estv.livesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tencent.estv.livesdk.service.IPCMessage;

/**
 * Binder interface in the standard AIDL stub and proxy layout: the plugin process
 * (ESTGameCallback) calls the game process (ESTPluginStarter) through it; each call carries the id
 * under which the answer comes back through IPluginController.invokeCallback.
 */
public interface IHostCallback extends IInterface {
    /**
     * Each Proxy call writes this as the interface token and onTransact checks it with
     * enforceInterface, so both processes must use this exact text.
     */
    String DESCRIPTOR = "com.tencent.estv.livesdk.IHostCallback";

    abstract class Stub extends Binder implements IHostCallback {
        /**
         * With FIRST_CALL_TRANSACTION at 1 the codes are 1 and 2; changing either breaks a peer
         * built with the old numbers.
         */
        static final int TRANSACTION_callGameEngine = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_callGameProcess = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it in
            // its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the Stub itself is returned; otherwise a Proxy wraps the remote binder.
         */
        public static IHostCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHostCallback) {
                return (IHostCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without an interface token check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_callGameEngine:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so engineInfo is read before
                    // callbackUUID, the order in which the Proxy writes them.
                    callGameEngine(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_callGameProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null message is written as 0, a message as 1 and its fields.
                    IPCMessage message = data.readInt() != 0 ? IPCMessage.CREATOR.createFromParcel(data) : null;
                    callGameProcess(message, data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHostCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void callGameEngine(String engineInfo, String callbackUUID) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(engineInfo);
                    data.writeString(callbackUUID);
                    // Flags 0 makes the call wait for the reply instead of going one-way.
                    mRemote.transact(TRANSACTION_callGameEngine, data, reply, 0);
                    // Rethrows here any exception the Stub side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not the call threw.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void callGameProcess(IPCMessage message, String callbackUUID) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        // Only the 0 is written for a null message, so the Stub reads no fields.
                        data.writeInt(0);
                    }
                    data.writeString(callbackUUID);
                    mRemote.transact(TRANSACTION_callGameProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * A message for the game engine (IGameCaller).
     */
    void callGameEngine(String engineInfo, String callbackUUID) throws RemoteException;

    /**
     * A game function by key (ESTGameFunUtils), run in the game process.
     */
    void callGameProcess(IPCMessage message, String callbackUUID) throws RemoteException;
}
