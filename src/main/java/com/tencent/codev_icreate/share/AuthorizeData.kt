/*
 * Authorization state of one share channel, parsed from authorizeQuery results.
 */
package com.tencent.codev_icreate.share

data class AuthorizeData(
    val channel_code: String = "",
    val status: Int = 2,
    val openid: String = ""
)
