/*
 * Runs the boot shadow plane shader fetch and suspends until the helper call finishes.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取启动用的阴影平面shader。*/
internal suspend fun fetchBootShadowPlaneShader(
    span: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate,
) {
    // The call's value is not returned, so callers get Unit and no path.
    ZPlanAvatarResourceHelper.fetchShadowPlaneShader(span?.context, urlTemplate)
}
