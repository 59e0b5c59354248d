package com.tencent.filament.zplan.avatar.model

import com.tencent.filament.zplan.avatar.Gender

/**
 * An avatar asset (fasset). A plain one is known by its [url], which the renderer loads itself;
 * the subclasses are assets already fetched to this device.
 */
open class ZPlanFAsset(
    val gender: Gender? = null,
    val slotId: Long = 0,
    val url: String = "",
    val itemId: Long = 0,
    val useDynamicLayer: Boolean = false,
)

/** A fetched asset whose mesh is one glTF file. */
open class ZPlanCommonGltfFAsset(val assetInfo: ZPlanFAssetInfo, val gltfFilePath: String) :
    ZPlanFAsset(url = assetInfo.url, itemId = assetInfo.itemId)

class ZPlanDressUpFAsset(assetInfo: ZPlanDressUpFAssetInfo, gltfFilePath: String) :
    ZPlanCommonGltfFAsset(assetInfo, gltfFilePath)

/** A fetched makeup asset: a folder with its texture (ktx2 or png) and its json. */
class ZPlanMakeUpFAsset(val assetInfo: ZPlanMakeUpFAssetInfo, val dirPath: String) :
    ZPlanFAsset(url = assetInfo.url, itemId = assetInfo.itemId)

/** A fetched UGC texture: its folder and the json that describes it. */
class ZPlanUgcFAsset(val assetInfo: ZPlanUgcFAssetInfo, val dirPath: String, val jsonPath: String?)
