/*
 * Suspend wrapper that returns the pinch-face data ZPlanAvatarResourceHelper loads for
 * avatarPbJson, passing the span's context, or null when no span is given.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

internal suspend fun fetchPinchFaceDataDeferred(
    avatarPbJson: JSONObject,
    fetchAvatarResourceSpan: ZPlanSpan?
) =
    ZPlanAvatarResourceHelper.loadPinchFaceDataWithAvatar(
        avatarPbJson,
        fetchAvatarResourceSpan?.context
    )
