/*
 * Callback that takes a time in milliseconds and returns an optional triple of Int, Double and
 * Boolean.
 */
package com.tencent.filament.zplan

interface IAnimationListener {
    fun playAnimation(millis: Long): Triple<Int, Double, Boolean>?
}
