package com.tencent.icreate.render

/**
 * The codes are strings, not Ints, so compare with string equality.
 */
object PlayType {
    const val FREEZE = "0" // 定格
    const val SPEED = "1" // 变速
    const val RECALL = "2" // 回放
    const val REPLAY = "3" // 重播

}
