/*
 * Answers the ByteDance open SDK's requests for an access code or a client code by logging the
 * request and reporting failure to the callback, with code 41001 and a fixed message.
 */
package com.tencent.quantum;

import android.util.Log;

import com.bytedance.sdk.open.aweme.core.OpenCallback;
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;

public class OpenHostTicketServiceImpl implements OpenHostTicketService {
    @Override
    public void requestAccessCode(final String appId, final String redirectUrl, final OpenCallback<String> callback) {
        Log.w("THIS", "Request here2");
        // The failure is delivered on a newly started thread, so onFail runs off the caller's
        // thread rather than inside this call.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    callback.onFail(41001, "没有实现");
                }
            }
        ).start();
    }

    @Override
    public void requestClientCode(final String appId, final OpenCallback<String> callback) {
        Log.w("THIS", "Request here");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(41001, "没有实现");
                    }
                }
        ).start();
    }
}
