/*
 * Reply handle for a game call, reporting either success or an error.
 */
package com.tencent.estv.livesdk.gameproc.gamecaller;

public interface IResult {
    void success(int  code, String msg);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
