// Stand-in for the Douyin open SDK: a share to Douyin and its answer (see DouYinOpenApi).
package com.bytedance.sdk.open.aweme.share

import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.MicroAppInfo
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class Share {
    class Request : BaseReq() {
        var mState: String? = null
        var mMediaContent: MediaContent? = null
        var mMicroAppInfo: MicroAppInfo? = null
        var mHashTagList: ArrayList<String>? = null
        var shareParam: ShareParam? = null
        var newShare = false
        var shareToPublish = false
    }

    class Response : BaseResp() {
        @JvmField var subErrorCode: Int = 0

        override fun getType() = TYPE
    }

    companion object {
        const val TYPE = 4
    }
}
