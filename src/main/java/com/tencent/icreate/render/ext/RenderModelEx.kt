package com.tencent.icreate.render.ext

import com.tencent.videocut.utils.TimeUtils

/**
 * Both receiver types delegate to TimeUtils; ms means milliseconds, us microseconds.
 */
fun Int.msToUs() = TimeUtils.msToUs(this)
fun Long.usToMs() = TimeUtils.usToMs(this)

fun Long.msToUs() = TimeUtils.msToUs(this)

// The same conversions called as plain functions (the assemblies' msToUs(x)).
@JvmName("msToUsOf")
fun msToUs(ms: Int) = ms.msToUs()
@JvmName("msToUsOf")
fun msToUs(ms: Long) = ms.msToUs()
