/*
 * Suspend wrapper that returns the pinch-face config JSON path from ZPlanAvatarResourceHelper; it
 * takes no avatar data, only the URL template and the span's context, which is null without a
 * span.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

internal suspend fun fetchPinchFaceConfigPathDeferred(
    fetchAvatarResourceSpan: ZPlanSpan?,
    urlTemplate: FilamentUrlTemplate
) =
    ZPlanAvatarResourceHelper.fetchPinchFaceConfigJsonPath(
        fetchAvatarResourceSpan?.context,
        urlTemplate
    )
