/*
 * Local video metrics: duration in milliseconds, width and height, orientation, and size in bytes.
 */
package com.tencent.codev_icreate.share

data class DzExtraInfoContent(
    var duration: Long,
    var height: Int,
    var orientation: Int,
    var width: Int,
    var size: Long
)
