package com.alletia.common.log

/** Log levels in rising order; Dart passes the ordinal. */
enum class Level(val priority: Int) {
    VERBOSE(android.util.Log.VERBOSE),
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR),
    FATAL(android.util.Log.ASSERT)
}
