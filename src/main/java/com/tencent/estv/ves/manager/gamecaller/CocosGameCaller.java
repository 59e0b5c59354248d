/*
 * Passes each payload with the construction-time clientType to the native callHost. The IResult
 * may be null, and it hears success only when callHost returns normally.
 */
package com.tencent.estv.ves.manager.gamecaller;

import static com.tencent.estv.ves.shadow.common.Constant.CALLBACK_SUCCESS;

import com.tencent.estv.ves.shadow.common.IGameCaller;
import com.tencent.estv.ves.shadow.common.IResult;

public class CocosGameCaller implements IGameCaller {

    private final int clientType;

    public CocosGameCaller(int clientType) {
        this.clientType = clientType;
    }

    @Override
    public void call(String data, IResult result) {
        try {
            callHost(clientType, data);
            if (result != null) {
                result.success(CALLBACK_SUCCESS, "success");
            }
        } catch (Throwable e) {
            // Failures are only printed, so a caller waiting on IResult gets no callback at all.
            e.printStackTrace();
        }
    }

    public static native void callHost(int clientType, String data);

}
