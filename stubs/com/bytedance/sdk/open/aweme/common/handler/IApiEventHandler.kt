// Stand-in for the Douyin open SDK: hears the Douyin app's answers (see DouYinOpenApi.handleIntent).
package com.bytedance.sdk.open.aweme.common.handler

import android.content.Intent
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

interface IApiEventHandler {
    fun onReq(req: BaseReq?)

    fun onResp(resp: BaseResp?)

    fun onErrorIntent(intent: Intent?)
}
