package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

/**获取刷新形象所需要的body type资源路径。*/
internal suspend fun fetchReloadBodyTypePath(
    span: ZPlanSpan?,
    avatarPbJson: JSONObject,
    urlTemplate: FilamentUrlTemplate,
): String? {
    // The whole avatar JSON is passed as avatarPb without being read here; the helper's result is
    // returned unchanged.
    return ZPlanAvatarResourceHelper.fetchBodyTypeWithAvatar(
        spanContext = span?.context,
        avatarPb = avatarPbJson,
        urlTemplate = urlTemplate,
    )
}
