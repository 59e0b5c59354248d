/*
 * Works the same way as the body fetch, but for an action's face URL: the helper gets a "gltf"
 * extension and the caller's template.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

/**获取动作的face资源。*/
internal suspend fun fetchActionFacePath(
    span: ZPlanSpan?,
    faceUrl: String,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // A null span passes a null context.
    return ZPlanAvatarResourceHelper.fetchFileWithUrl(
        context = span?.context,
        url = faceUrl,
        extension = "gltf",
        template = urlTemplate,
    )
}
