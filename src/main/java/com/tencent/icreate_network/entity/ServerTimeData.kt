/*
 * Holds a server timestamp t, which defaults to 0 when absent.
 */
package com.tencent.icreate_network.entity

data class ServerTimeData constructor(
    val t: Long = 0L,
)
