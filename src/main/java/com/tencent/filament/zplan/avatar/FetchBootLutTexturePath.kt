/*
 * Suspends while the avatar resource helper's fetchLutToFolder runs, then returns the Resource it
 * yields.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取启动所需要的lut贴图目录地址。*/
internal suspend fun fetchBootLutTexturePath(
    span: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // A null span passes a null context.
    return ZPlanAvatarResourceHelper.fetchLutToFolder(span?.context, urlTemplate)
}
