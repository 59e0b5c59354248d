/*
 * Fetches the AI body ref resource for an avatar reload through the helper's
 * fetchLightAiBodyRefPath, passing the span's context and the template.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取刷新形象时需要的 AI body ref 资源路径。*/
internal suspend fun fetchReloadAiBodyRefPath(
    span: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // A null span passes a null context.
    return ZPlanAvatarResourceHelper.fetchLightAiBodyRefPath(span?.context, urlTemplate)
}
