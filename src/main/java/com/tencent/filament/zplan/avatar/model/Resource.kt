package com.tencent.filament.zplan.avatar.model

/**
 * A fetched resource: its local [path] (a directory or a file), whether it came from the network
 * or from a cache.
 */
data class Resource(
    val path: String = "",
    val downloadFromNet: Boolean = false,
    val useCache: Boolean = false,
    val valid: Boolean = false,
)
