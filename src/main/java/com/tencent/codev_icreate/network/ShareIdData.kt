/*
 * Holds the jump and cover URLs parsed from a share reply body; either may be null.
 */
package com.tencent.codev_icreate.network

data class ShareIdData(
    val jumpUrl: String?,
    val coverUrl: String?,
)
