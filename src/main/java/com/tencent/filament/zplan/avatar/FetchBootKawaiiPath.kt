package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取启动所需要的kawaii资源路径。*/
internal suspend fun fetchBootKawaiiPath(
    span: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // The result is returned as is; a null span gives a null context.
    return ZPlanAvatarResourceHelper.fetchKawaiiPath(span?.context, urlTemplate)
}
