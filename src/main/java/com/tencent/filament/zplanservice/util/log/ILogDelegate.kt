/*
 * This is the sink that FLog hands each message to, once installed, tagged with one of five
 * severity levels.
 */
package com.tencent.filament.zplanservice.util.log

interface ILogDelegate {
    fun printLog(
        level: Level,
        tag: String,
        msg: String,
        throwable: Throwable?
    )

    enum class Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
