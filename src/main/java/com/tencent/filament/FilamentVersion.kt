package com.tencent.filament

/**
 * 1、filament引擎版本管理类
 */
object FilamentVersion {

    /**
     * 1、filament三方库版本号
     */
    const val version: String = "3.75.5.3336"
}
