/*
 * Reports whether an avatar reload succeeded, together with step data keyed by string.
 */
package com.tencent.filament.zplan

import com.tencent.filament.zplan.statistic.Step

interface AVChatReloadAvatarListener {
    fun success(isSuccess: Boolean, stepMap: MutableMap<String, Step>)
}
