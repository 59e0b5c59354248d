package com.tencent.filament.zplan.scene.record

/**
 * 录屏信息
 * @property width 宽
 * @property height 高
 * @property fps 帧率
 * @property duration 录屏时长
 * @property totalFrameCount 总帧数
 */
data class RecordInfo(
    val width: Int,
    val height: Int,
    val fps: Int,
    val duration: Double,
    val totalFrameCount: Int,
) {

    /**
     * 帧间隔时长，单位秒
     */
    val frameDuration = 1.0 / fps

}
