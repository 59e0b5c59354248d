// Stand-in for the Douyin open SDK: an authorization by Douyin and its answer (see DouYinOpenApi).
package com.bytedance.sdk.open.aweme.authorize.model

import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class Authorization {
    class Request : BaseReq() {
        var scope: String? = null
        var state: String? = null
    }

    class Response : BaseResp() {
        @JvmField var authCode: String? = null
        @JvmField var state: String? = null
        @JvmField var grantedPermissions: String? = null

        override fun getType() = TYPE
    }

    companion object {
        const val TYPE = 2
    }
}
