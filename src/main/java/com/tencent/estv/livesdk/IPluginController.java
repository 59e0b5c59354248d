/*
 * Carries eleven calls from the game process to the plugin process, each under a code counted up
 * from FIRST_CALL_TRANSACTION. A Proxy method writes the interface token and its arguments through
 * a small Args lambda, makes a blocking transact, checks the reply's exception mark and reads a
 * result. The Stub checks the token, reads the arguments in the same order, calls the
 * implementation, and writes the exception mark before any result. Booleans travel as ints.
 * setHostCallback passes a binder that the Stub wraps as an IHostCallback, giving the plugin
 * process its way back.
 */
package com.tencent.estv.livesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface in the standard AIDL stub and proxy layout: the game process (ESTPluginStarter)
 * calls the plugin process (PluginProcessService) through it. Both processes must agree on
 * DESCRIPTOR and on every transaction code.
 */
public interface IPluginController extends IInterface {
    /**
     * Every Proxy call writes this and every known code checks it, so a different text on either
     * side makes each call fail the token check.
     */
    String DESCRIPTOR = "com.tencent.estv.livesdk.IPluginController";

    abstract class Stub extends Binder implements IPluginController {
        /**
         * With FIRST_CALL_TRANSACTION at 1 these run from 1 to 11. onTransact's range check relies
         * on init being lowest and setHostCallback highest, so a new code must keep that true.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_available = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_available2 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_firePlugin = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPlayList = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_invokeCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_openCommunity = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_openPopWindow = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_quitLive = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_reportAtta = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setHostCallback = IBinder.FIRST_CALL_TRANSACTION + 10;

        /**
         * Lets asInterface hand back this very object, not a Proxy, to a caller in the same
         * process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the Stub itself is returned; otherwise a Proxy wraps the remote binder.
         */
        public static IPluginController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPluginController) {
                return (IPluginController) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only codes 1 to 11 have the token checked; others skip the check and fall to the
            // default branch.
            if (code >= TRANSACTION_init && code <= TRANSACTION_setHostCallback) {
                data.enforceInterface(DESCRIPTOR);
            }
            // The reads mirror the writes in the Proxy method of the same code.
            switch (code) {
                case TRANSACTION_init:
                    init(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_available: {
                    // The exception mark goes first and the result after it, since the Proxy calls
                    // readException before reading the result.
                    String result = available(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_available2: {
                    boolean result = available2();
                    reply.writeNoException();
                    // A boolean travels as 1 or 0; callBoolean reads any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_firePlugin:
                    // fireData is read before fromType, in the Proxy's write order.
                    firePlugin(data.readString(), data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getPlayList:
                    getPlayList(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_invokeCallback:
                    // The order is id, code, data, matching invokeCallback's writes.
                    invokeCallback(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_openCommunity: {
                    boolean result = openCommunity(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_openPopWindow: {
                    boolean result = openPopWindow();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_quitLive: {
                    boolean result = quitLive(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_reportAtta:
                    // createStringArray gives null when the Proxy wrote a null array.
                    reportAtta(data.readString(), data.readString(), data.createStringArray());
                    reply.writeNoException();
                    break;
                case TRANSACTION_setHostCallback:
                    // A null binder gives a null callback; a remote binder is wrapped in an
                    // IHostCallback Proxy.
                    setHostCallback(IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Each handled code ends here, reporting the transaction as consumed.
            return true;
        }

        private static class Proxy implements IPluginController {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * A blocking two-way call: [args] writes the arguments; the returned reply is read by
             * the caller and recycled by [done].
             */
            private Parcel call(int code, Args args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.write(data);
                    // Flags 0 makes a two-way call that blocks until the Stub has written the
                    // reply.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // Ownership of the reply passes to the caller, which must recycle it once it
                    // has been read.
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // The caller never gets the reply on failure, so it is recycled here before
                    // rethrowing.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, after the transaction or its
                    // failure.
                    data.recycle();
                }
            }

            private void callVoid(int code, Args args) throws RemoteException {
                // The reply carries nothing past the exception mark, so it is recycled at once.
                call(code, args).recycle();
            }

            private boolean callBoolean(int code, Args args) throws RemoteException {
                Parcel reply = call(code, args);
                // Any nonzero int reads as true, matching the Stub's 1 or 0.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void init(final String initData) throws RemoteException {
                callVoid(TRANSACTION_init, data -> data.writeString(initData));
            }

            @Override
            public String available(final String authInfo) throws RemoteException {
                Parcel reply = call(TRANSACTION_available, data -> data.writeString(authInfo));
                // Read before recycling; the string may be null if the Stub returned null.
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean available2() throws RemoteException {
                // An empty Args sends only the interface token.
                return callBoolean(TRANSACTION_available2, data -> { });
            }

            @Override
            public void firePlugin(final String fireData, final int fromType) throws RemoteException {
                callVoid(TRANSACTION_firePlugin, data -> {
                    data.writeString(fireData);
                    data.writeInt(fromType);
                });
            }

            @Override
            public void getPlayList(final String initData) throws RemoteException {
                callVoid(TRANSACTION_getPlayList, data -> data.writeString(initData));
            }

            @Override
            public void invokeCallback(final String callbackId, final int callbackCode, final String callbackData) throws RemoteException {
                callVoid(TRANSACTION_invokeCallback, data -> {
                    data.writeString(callbackId);
                    data.writeInt(callbackCode);
                    data.writeString(callbackData);
                });
            }

            @Override
            public boolean openCommunity(final String openCommunityData) throws RemoteException {
                return callBoolean(TRANSACTION_openCommunity, data -> data.writeString(openCommunityData));
            }

            @Override
            public boolean openPopWindow() throws RemoteException {
                return callBoolean(TRANSACTION_openPopWindow, data -> { });
            }

            @Override
            public boolean quitLive(final String authInfo) throws RemoteException {
                return callBoolean(TRANSACTION_quitLive, data -> data.writeString(authInfo));
            }

            @Override
            public void reportAtta(final String pageName, final String eventName, final String[] strings) throws RemoteException {
                callVoid(TRANSACTION_reportAtta, data -> {
                    data.writeString(pageName);
                    data.writeString(eventName);
                    // A null array is written as length -1 and arrives as null.
                    data.writeStringArray(strings);
                });
            }

            @Override
            public void setHostCallback(final IHostCallback callback) throws RemoteException {
                // A null callback goes out as a null binder, which the Stub turns back into null.
                callVoid(TRANSACTION_setHostCallback, data -> data.writeStrongBinder(callback == null ? null : callback.asBinder()));
            }

            /**
             * It has a single method, so each call site passes its argument writes as a lambda.
             */
            private interface Args {
                void write(Parcel data);
            }
        }
    }

    void init(String initData) throws RemoteException;

    /**
     * The auth string goes out and one string comes back, possibly null.
     */
    String available(String authInfo) throws RemoteException;

    /**
     * Takes no arguments; the answer comes back as an int flag.
     */
    boolean available2() throws RemoteException;

    void firePlugin(String fireData, int fromType) throws RemoteException;

    void getPlayList(String initData) throws RemoteException;

    /**
     * The game's answer to a plugin call, under the id the plugin process gave it.
     */
    void invokeCallback(String callbackId, int callbackCode, String callbackData) throws RemoteException;

    boolean openCommunity(String openCommunityData) throws RemoteException;

    boolean openPopWindow() throws RemoteException;

    /**
     * Like openCommunity, one string goes in and a boolean comes back as an int.
     */
    boolean quitLive(String authInfo) throws RemoteException;

    void reportAtta(String pageName, String eventName, String[] strings) throws RemoteException;

    /**
     * On the Stub side this receives an IHostCallback that, across processes, is a Proxy over the
     * game's binder.
     */
    void setHostCallback(IHostCallback callback) throws RemoteException;
}
