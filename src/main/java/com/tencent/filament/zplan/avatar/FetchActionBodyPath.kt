/*
 * Fetches an action's body resource as a "gltf" file through the shared avatar resource helper,
 * using the caller's URL template.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取动作的body资源。*/
internal suspend fun fetchActionBodyPath(
    span: ZPlanSpan?,
    bodyUrl: String,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // A null span passes a null context, and the helper's Resource is returned unchanged.
    return ZPlanAvatarResourceHelper.fetchFileWithUrl(
        context = span?.context,
        url = bodyUrl,
        extension = "gltf",
        template = urlTemplate,
    )
}
