/*
 * Immutable record holding a single AvatarID.
 */
package com.tencent.codev_icreate

data class KillInfo(
    val AvatarID: Int
)
