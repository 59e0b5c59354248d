// Stand-in for the Douyin open SDK: a request to the Douyin app, and its answer (errorCode 0 is
// success; getType tells which kind of request it answers).
package com.bytedance.sdk.open.aweme.common.model

open class BaseReq {
    @JvmField var callerLocalEntry: String? = null
}

abstract class BaseResp {
    @JvmField var errorCode: Int = 0
    @JvmField var errorMsg: String? = null

    abstract fun getType(): Int

    fun isSuccess(): Boolean = errorCode == 0
}
