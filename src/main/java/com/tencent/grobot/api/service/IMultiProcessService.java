/*
 * Defines a one-method Binder interface for sending a log line (level, tag, message) across
 * processes. Stub is the receiving side: it unpacks each incoming transaction and calls printLog
 * on the implementation. asInterface hands callers that same Stub when it lives in their process.
 * Otherwise it hands them a Proxy that packs the arguments into a Parcel and sends them through
 * the remote IBinder. Default's printLog does nothing.
 */
package com.tencent.grobot.api.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiProcessService extends IInterface {
    String DESCRIPTOR = "com.tencent.grobot.api.service.IMultiProcessService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMultiProcessService {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object in the
            // same process; the text must stay equal to DESCRIPTOR or asInterface will always
            // build a Proxy.
            this.attachInterface(this, "com.tencent.grobot.api.service.IMultiProcessService");
        }

        /**
         * Cast an IBinder object into an com.tencent.grobot.api.service.IMultiProcessService interface,
         * generating a proxy if needed.
         */
        public static IMultiProcessService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the Binder lives in this process, so calls skip
            // parceling; any other Binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface("com.tencent.grobot.api.service.IMultiProcessService");
            if (((iin != null) && (iin instanceof IMultiProcessService))) {
                return ((IMultiProcessService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Call transactions must begin with the token Proxy writes via writeInterfaceToken; a
            // mismatch makes enforceInterface throw SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_printLog: {
                    // Arguments are read in the exact order Proxy.printLog writes them (int, then
                    // two strings); changing one side alone misreads the Parcel.
                    int level = data.readInt();
                    String tag = data.readString();
                    String msg = data.readString();
                    this.printLog(level, tag, msg);
                    // This lets the caller's reply.readException return normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMultiProcessService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void printLog(int level, String tag, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    data.writeString(tag);
                    data.writeString(msg);
                    // Flags 0 make a blocking two-way call, so the caller waits until the Stub has
                    // run printLog and written the reply.
                    mRemote.transact(TRANSACTION_printLog, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

        /**
         * Each method needs its own code counted up from FIRST_CALL_TRANSACTION, used identically
         * by Stub and Proxy.
         */
        static final int TRANSACTION_printLog = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    class Default implements IMultiProcessService {
        @Override
        public void printLog(int level, String tag, String msg) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * 打印日志
     *
     * @param level 日志级别
     * @param tag 日志标签
     * @param msg 日志消息
     */
    void printLog(int level, String tag, String msg) throws RemoteException;
}
