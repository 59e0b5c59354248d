package com.tencent.icreate.render_register.view

/**
 * What the Light registration shows while it downloads its assets (LightRegConfig's loading
 * panel): shown when the download starts, told the progress as a 0..1 fraction, dismissed at the
 * end.
 */
interface IDownloadingPanel {
    fun show(): Boolean

    fun dismiss()

    fun updateProgress(progress: Float) {}
}
