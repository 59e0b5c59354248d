/*
 * Per-channel share settings, matched by channel name, where every field defaults to empty.
 */
package com.tencent.codev_icreate.network.data

data class ChannelInfo(
    val channel: String = "",
    val title: String = "",
    val desc: String = "",
    val tags: List<String> = emptyList(),
    val topics: List<String> = emptyList(),
)
