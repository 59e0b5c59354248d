package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取启动用的间接光资源路径。*/
internal suspend fun fetchBootIndirectLightPath(
    span: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // The helper's Resource is returned unchanged; its components are not unpacked here.
    return ZPlanAvatarResourceHelper.fetchIndirectLightToPath(span?.context, urlTemplate)
}
