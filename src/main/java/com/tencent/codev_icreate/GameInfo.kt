/*
 * Immutable record of four numeric ids, with GameID held as a Long.
 */
package com.tencent.codev_icreate

data class GameInfo(
    val AgentID: Int,
    val GameID: Long,
    val MapID: Int,
    val SubModeID: Int
)
