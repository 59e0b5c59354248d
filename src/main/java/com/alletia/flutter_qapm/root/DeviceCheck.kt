/*
 * Single-method contract for one root check; RootDetector picks its implementation by API level.
 */
package com.alletia.flutter_qapm.root

interface DeviceCheck {
    fun check(): Boolean
}
