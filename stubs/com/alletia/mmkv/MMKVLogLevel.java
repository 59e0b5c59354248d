// Stand-in for MMKV's log level enum (MMKV relocated under com.alletia.mmkv).
package com.alletia.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
