/*
 * Suspend step that fetches split shaders for an already loaded eyelash glTF asset through
 * ZPlanAvatarResourceHelper and discards the helper's result.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.ZPlanCommonGltfFAsset
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpan

internal suspend fun fetchEyslashShaderJob(
    fetchSplitShaderSpan: ZPlanSpan?,
    eyelashGltfFAsset: ZPlanCommonGltfFAsset,
    urlTemplate: FilamentUrlTemplate
) {
    // Throws NullPointerException when gltfFilePath is null.
    ZPlanAvatarResourceHelper.fetchSplitShaderWithGltf(
        fetchSplitShaderSpan?.context,
        eyelashGltfFAsset.gltfFilePath!!,
        urlTemplate
    )
}
