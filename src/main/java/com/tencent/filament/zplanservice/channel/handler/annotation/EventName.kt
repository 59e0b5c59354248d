package com.tencent.filament.zplanservice.channel.handler.annotation

/**
 * 用于标记事件名称。
 * 此注解只能应用于函数。
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EventName(
    /**
     * 事件的名称。
     */
    val name: String = ""
)
