/*
 * Suspend wrapper returning the shoe height ZPlanAvatarResourceHelper fetches for avatarPbJson,
 * passing the span's context, or null without a span.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

internal suspend fun fetchShoeHeightDeferred(
    avatarPbJson: JSONObject,
    fetchAvatarResourceSpan: ZPlanSpan?
) =
    ZPlanAvatarResourceHelper.fetchShoeHeightWithAvatar(
        avatarPbJson,
        fetchAvatarResourceSpan?.context
    )
