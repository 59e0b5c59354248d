package com.tencent.filament.zplan

/**
 * 1、FilamentJsEventConstant Js发出事件
 */
object FilamentJsEventConstant {
    /**
     * 1、js侧通知Native端执行buffer
     */
    const val FILAMENT_JS_EVENT_VSYNC: String = "__vSync"

    /**
     * 1、调用回调处理
     */
    const val FILAMENT_JS_EVENT_INVOKE_HANDLER_CALLBACK: String = "invokeCallbackHandler"

    /**
     * 1、返回宽高数据
     */
    const val FILAMENT_JS_EVENT_ON_VIEWPORT_SIZE_CHANGE: String = "onViewportSizeChanged"
}
