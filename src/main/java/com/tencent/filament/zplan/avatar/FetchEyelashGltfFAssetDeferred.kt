/*
 * Suspend wrapper that forwards avatarPbJson and urlTemplate to ZPlanAvatarResourceHelper to fetch
 * the avatar's eyelash glTF asset.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan
import org.json.JSONObject

/**
 * A null span passes a null context, and the helper's result is returned as is.
 */
internal suspend fun fetchEyelashGltfFAssetDeferred(
    fetchAvatarResourceSpan: ZPlanSpan?,
    avatarPbJson: JSONObject,
    urlTemplate: FilamentUrlTemplate
) =
    ZPlanAvatarResourceHelper.fetchEyelashGltfFAssetWithAvatar(
        fetchAvatarResourceSpan?.context,
        avatarPbJson,
        urlTemplate
    )
