package com.tencent.filament.zplan.avatar.model

import java.io.File

/**
 * An avatar's own resources: its slot assets by slot id, pinch-face config and data, eyelash,
 * body measures, body type, AI body reference pose and UGC textures.
 */
data class ReloadAvatarResourceModel(
    val slotAssetMap: MutableMap<String, ZPlanFAsset>,
    val pinchFaceConfigPath: String,
    val pinchFaceData: List<ZPlanPinchFaceModel>,
    val eyelashGltfFAsset: ZPlanCommonGltfFAsset,
    val gender: EnumUserGender,
    val pantsLength: Double,
    val shoeHeight: Double,
    val bodyTypePath: String,
    val aiBodyRefPath: String?,
    val ugcResData: Map<String, ZPlanUgcFAsset>,
) {
    var downloadFromNet = false
    var useCache = false

    /** A cached model is valid while the files it names are still on disk. */
    fun isValid(): Boolean =
        (listOf(pinchFaceConfigPath, eyelashGltfFAsset.gltfFilePath, bodyTypePath, aiBodyRefPath.orEmpty()) +
            ugcResData.values.map { it.dirPath }).all { it.isEmpty() || File(it).exists() }
}
