package com.tencent.filament.zplan.scene.square

/**
 * 注意：一个广场对象，可以由一个或多个 ISquareMapObject 和 ISquareRenderObject 组成。
 */
interface ISquareMapObject {
    /**
     * reset, play, stop and animate do nothing unless an implementation overrides them.
     */
    fun reset() {} // 物体重置，使物体恢复为初始状态
    fun play() {}  // 物体播放
    fun stop() {}  // 物体停止
    fun moveTo(location: Location, duration: Long) // 物体移动
    fun resetLocation() // 重置位置和速度，不再移动
    fun animate(durationMs: Long) {}  // 动画时间线更新
    fun setVisibility(visible: Boolean) // 设置物体在地图中是否可见
    /**
     * data is Any?, so the accepted type is left to each implementation.
     */
    fun updateResource(data: Any?)
    fun interaction(anim: SquareAvatarData.AvatarAnim, extraAnim: SquareAvatarData.AvatarAnim?, flag: String?)
    fun destroy() // 物体销毁：移除不再使用的对象
    fun onFrameRenderEnd(frameId: Long) // 记录帧号，同步销毁时间
    // 判断该渲染id是否属于此地图对象
    fun hasRenderObject(renderObjectId: Long): Boolean
}
