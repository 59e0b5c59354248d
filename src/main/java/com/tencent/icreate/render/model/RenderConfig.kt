/*
 * Holds video and background-music volumes, a render size and an update flag.
 */
package com.tencent.icreate.render.model

import org.light.lightAssetKit.components.Size

data class RenderConfig(
    var videoVolume: Float = 1.0f,
    var bgmVolume: Float = 1.0f,
    var renderSize: Size = Size(),
    var isUpdated: Boolean) {

    /**
     * Compares with exact float equality; note the arguments take bgm first.
     */
    fun isVolumeEquals(bgmVolume: Float, videoVolume: Float): Boolean {
        return this.videoVolume == videoVolume && this.bgmVolume == bgmVolume
    }
}
