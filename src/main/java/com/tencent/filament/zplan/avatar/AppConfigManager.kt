package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.proxy.api.IFilamentToggleProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager

/** The app's settings that the avatar loader follows. */
object AppConfigManager {
    /** The deform level that the host's toggles give (0 without one); 1 and 2 keep dynamic loading on. */
    fun getDeformLevel(): Int =
        ProxyManager.get(IFilamentToggleProxy::class.java)?.intValue(FilamentTogglePlugin.ZPLAN_DEFORM_LEVEL, 0) ?: 0
}
