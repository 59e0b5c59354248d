package com.tencent.filament.zplan.avatar.model

/** The boot resources and an avatar's own, together. */
data class AvatarResourceModel(
    val shaderDir: String?,
    val indirectLightPath: String,
    val slotAssetMap: MutableMap<String, ZPlanFAsset>,
    val pinchFaceConfigPath: String,
    val pinchFaceData: List<ZPlanPinchFaceModel>,
    val eyelashGltfFAsset: ZPlanCommonGltfFAsset,
    val gender: EnumUserGender,
    val pantsLength: Double,
    val shoeHeight: Double,
    val kawaiiPath: String,
    val bodyTypePath: String,
    val aiBodyRefPath: String?,
    val ugcResData: Map<String, ZPlanUgcFAsset>,
    val lutTexturePath: String,
)
