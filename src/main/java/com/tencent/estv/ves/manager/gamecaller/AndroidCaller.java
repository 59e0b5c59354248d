/*
 * Routes game-call payloads to an in-process listener rather than to a native engine. Callers
 * share the one instance from getInstance, register a CallBack with setCallBack, and each call
 * passes its data string to that listener and then reports success. Only one listener is held, and
 * a later setCallBack replaces it.
 */
package com.tencent.estv.ves.manager.gamecaller;

import static com.tencent.estv.ves.shadow.common.Constant.CALLBACK_SUCCESS;
import static com.tencent.estv.ves.shadow.common.Constant.LOG_PREFIX;

import com.tencent.estv.ves.shadow.common.IGameCaller;
import com.tencent.estv.ves.shadow.common.IResult;
import com.tencent.estv.ves.utils.L;

public class AndroidCaller implements IGameCaller {

    private static final String TAG = LOG_PREFIX + "AndroidCaller";

    private static final AndroidCaller INSTANCE = new AndroidCaller();

    private CallBack mCallBack;

    private AndroidCaller() {
    }

    public static AndroidCaller getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(String data, IResult result) {
        L.d(TAG, "call:" + data);
        // Reading the field once into a local keeps the null check and the invocation on the same
        // reference even if setCallBack runs concurrently.
        CallBack callBack = this.mCallBack;
        if (callBack != null) {
            callBack.onCall(data);
        }
        if (result != null) {
            result.success(CALLBACK_SUCCESS, "success");
        }
    }

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    public interface CallBack{
        void onCall(String data);
    }
}
