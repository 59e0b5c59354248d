/*
 * Receives notice of a successful reload, with an optional, possibly null, map of timing steps.
 */
package com.tencent.filament.zplan

import com.tencent.filament.zplan.statistic.Step

interface ReloadAvatarListener {
    fun success(timeInfo: MutableMap<String, Step>?)
}
