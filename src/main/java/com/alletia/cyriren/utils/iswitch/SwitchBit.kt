/*
 * Lists the switches; each entry's ordinal is its bit position in BitSetSwitch, and its mutable
 * status is the default.
 */
package com.alletia.cyriren.utils.iswitch

enum class SwitchBit(var status: Boolean) {
    PRE_HANDLE_FLUTTER_DESTROY(true), INSTALLED_WIDGET(false), GET_ASSETS_INFO(false), NET_METRICS(false), LAUNCH_SDK_START(
        false
    ),
    LAUNCH_SDK(false), SNS_ON_CREATE(false), SNS_ACTIVITY(false), ENABLE_NATIVE_QAPM(true);

    override fun toString(): String {
        return String.format("$name(status=%s)", status)
    }
}
