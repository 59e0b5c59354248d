/*
 * Forwards to the helper's slotFAssetMapWithAvatar, passing the span's tracing context (or null
 * when no span is given) along with the avatar JSON, URL template and LOD flag.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

suspend fun ZPlanAvatarResourceHelper.fetchSlotAssetMapDeferred(
    fetchAvatarResourceSpan: ZPlanSpan?,
    avatarPbJson: JSONObject,
    urlTemplate: FilamentUrlTemplate,
    useLod2: Boolean
) = ZPlanAvatarResourceHelper.slotFAssetMapWithAvatar(
    fetchAvatarResourceSpan?.context,
    avatarPbJson,
    urlTemplate,
    useLod2
)
