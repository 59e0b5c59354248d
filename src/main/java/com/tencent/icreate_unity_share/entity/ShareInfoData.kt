/*
 * Holds nullable share text and lists with no defaults, so every argument must be passed.
 */
package com.tencent.icreate_unity_share.entity

data class ShareInfoData(
    val channel: String?,
    val desc: String?,
    val tags: List<String>?,
    val title: String?,
    val topics: List<String>?,
)
