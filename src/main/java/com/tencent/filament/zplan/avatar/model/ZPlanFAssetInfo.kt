package com.tencent.filament.zplan.avatar.model

/** Where an asset comes from: its slot key and url, and the item it shows. */
open class ZPlanFAssetInfo(val slot: String, val url: String, val itemId: Long = 0)

class ZPlanDressUpFAssetInfo(slotId: Long, resId: Long, url: String) :
    ZPlanFAssetInfo(slotId.toString(), url, resId)

class ZPlanMakeUpFAssetInfo(slotId: Long, resId: Long, url: String) :
    ZPlanFAssetInfo(slotId.toString(), url, resId)

/** A UGC texture of a slot; [isCache] when [url] is a local copy rather than a download. */
class ZPlanUgcFAssetInfo(val slotId: Int, val ugcId: Long, val url: String, val isCache: Boolean = false)
