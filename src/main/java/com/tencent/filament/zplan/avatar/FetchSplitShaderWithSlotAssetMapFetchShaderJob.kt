/*
 * Delegates entirely to fetchSplitShaderWithGltf with the same span context, glTF path and URL
 * template, adding no logic of its own.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpanContext

suspend fun ZPlanAvatarResourceHelper.fetchSplitShaderWithSlotAssetMapFetchShaderJob(
    zplanSpanContext: ZPlanSpanContext?,
    gltfPath: String,
    urlTemplate: FilamentUrlTemplate
) {
    fetchSplitShaderWithGltf(zplanSpanContext, gltfPath, urlTemplate)
}
