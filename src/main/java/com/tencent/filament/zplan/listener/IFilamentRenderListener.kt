package com.tencent.filament.zplan.listener

import android.view.Surface

/** The render view's surface, as the view gets it. */
interface IFilamentRenderListener {
    fun onSurfaceCreate(surface: Surface, width: Int, height: Int) {}

    fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {}

    fun onSurfaceDestroyed(surface: Surface) {}
}
