package com.tencent.icreate_network

import com.tencent.icreate_network.entity.AuthEntity

/**
 * What the host hands RequestHelper.init: the identity that signs each request (null keeps the one
 * already set) and the clientInfo that each POST body carries.
 */
interface IInitInterface {
    fun authInfo(): AuthEntity?

    fun clientInfo(): Map<String, Any>
}
