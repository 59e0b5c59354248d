/*
 * Implementers supply the ShareEntity and a mutable String-to-Any map through cosInfo.
 */
package com.tencent.icreate_unity_share

import com.tencent.icreate_unity_share.entity.ShareEntity

interface ShareInitInterface {
    fun shareInfo(): ShareEntity

    fun cosInfo(): MutableMap<String,Any>
}
