/*
 * Suspend wrapper that returns the pants length ZPlanAvatarResourceHelper fetches for
 * avatarPbJson, passing the span's context, or null when no span is given.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

internal suspend fun fetchPantsLengthDeferred(
    avatarPbJson: JSONObject,
    fetchAvatarResourceSpan: ZPlanSpan?
) =
    ZPlanAvatarResourceHelper.fetchPantsLengthWithAvatar(
        avatarPbJson,
        fetchAvatarResourceSpan?.context
    )
