/*
 * Forwards to the helper's fetchUgcResDataWithAvatar with the span's tracing context (or null
 * without a span), plus the avatar JSON and URL template.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

suspend fun ZPlanAvatarResourceHelper.fetchUgcResDataDeferred(
    fetchAvatarResourceSpan: ZPlanSpan?,
    avatarPbJson: JSONObject,
    urlTemplate: FilamentUrlTemplate
) = ZPlanAvatarResourceHelper.fetchUgcResDataWithAvatar(
    fetchAvatarResourceSpan?.context, avatarPbJson, urlTemplate
)
