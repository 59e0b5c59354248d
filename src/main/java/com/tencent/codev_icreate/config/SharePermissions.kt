/*
 * Holds the permission names read from a share module's douyin entry.
 */
package com.tencent.codev_icreate.config

data class SharePermissions(
    val permissions: List<String>? = mutableListOf()
)
