package com.tencent.filament.zplan.util.vsync

interface IVSyncListener {
    /** Frame [vSyncId], at [frameTime] (System.nanoTime). */
    fun onVSync(vSyncId: Long, frameTime: Long)
}
