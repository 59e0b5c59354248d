package com.tencent.quantum

import org.robolectric.shadows.ShadowLog

/** The game's part: it loads its engine library (the stand-in in stubs/native), which logs each call into it. */
object Game {
    init {
        System.loadLibrary("UE4")
    }

    /** What the SDK code has told the game so far. */
    fun calls(): List<String> = ShadowLog.getLogsForTag("UE4").map { it.msg }
}
