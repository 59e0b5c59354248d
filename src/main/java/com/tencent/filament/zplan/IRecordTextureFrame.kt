package com.tencent.filament.zplan

/**
 * 录制的一帧为外部渲染的Texture格式
 *
 */
interface IRecordTextureFrame {

    /**
     * 把一帧纹理交给&调用方处理
     *
     * @param textureUid 纹理Id
     */
    fun onRecordTexture(textureUid: Int)
}
