/*
 * Holds one share outcome; by default it describes a successful video share with errCode zero.
 */
package com.tencent.icreate_unity_share

data class CallBackInfo(
    var sharePlatform: String = "",
    var publishState: String? = ShareConstants.STATE_SUCCESS,
    var shareId: String? = "",
    var mediaType: Int = ShareConstants.TYPE_VIDEO,
    var errCode: Int = 0,
    var errMsg: String? = "",
)
