package com.tencent.filament.zplan.listener

/** The native side's answer to loading an AI avatar's resources; 0 is success. */
interface LoadAvatarCallback {
    fun getTaskId(): Int

    fun onResourcePrepare(result: Int)

    /** Whether a newer load may supersede this one. */
    fun isReentrant(): Boolean = true
}
