/*
 * Fetches the body type resource for an avatar reload by passing the avatar JSON object and the
 * URL template to the shared resource helper.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

/**获取刷新形象所需要的body type资源路径。*/
internal suspend fun fetchReloadBodyTypePath(
    span: ZPlanSpan?,
    avatarPbJson: JSONObject,
    urlTemplate: FilamentUrlTemplate,
): Resource {
    // The helper is called with named arguments, and a null span passes a null context.
    return ZPlanAvatarResourceHelper.fetchBodyTypeWithAvatar(
        context = span?.context,
        avatar = avatarPbJson,
        template = urlTemplate,
    )
}
