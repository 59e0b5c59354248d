package com.tencent.filament.zplan.avatar

import android.text.TextUtils
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.ColorInfoParameterProvider
import com.tencent.filament.zplan.avatar.model.ColorType
import com.tencent.filament.zplan.avatar.model.ZPlanFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanPinchFaceModel
import com.tencent.filament.zplan.avatar.model.ZPlanUgcFAssetInfo
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplan.engine.js.FilamentMD5Util
import com.tencent.filament.zplan.util.ColorUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentToggleProxy
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.FilamentUrl
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.common.utils.StringUtil
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.Pair
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

object ZPlanAvatarResourceHelper {
    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    /**
     * URLs already seen from the channel. The concurrent set allows calls from several threads.
     */
    private var eTagsFromChannel = ConcurrentSkipListSet<String>()

    fun handleETagInfoFromChannel(eTagInfo: ETagInfo) {
        if (eTagInfo.url.isEmpty()) {
            FLog.e(TAG, "handleETagInfoFromChannel fail, eTagInfo.url empty.")
            return
        }
        try {
            // A url already in the set is skipped, so repeated channel messages do not save or
            // unzip again.
            if (eTagsFromChannel.contains(eTagInfo.url)) {
                return
            }
            eTagsFromChannel.add(eTagInfo.url)
        } catch (t: Throwable) {
            FLog.e(TAG, "handleETagInfoFromChannel fail.", t)
            return
        }

        // Runs only after the url was recorded. If recording threw, neither step runs.
        saveETagAndFassetPathIfNeed(eTagInfo)
        unZipAndSaveFassetResourceIfNeed(eTagInfo)
    }

    /**
     * Plain prefix match against the split-shader prefix built from the template.
     */
    fun isSplitShaderUrl(url: String, urlTemplate: FilamentUrlTemplate): Boolean {
        return url.startsWith(getSplitShaderUrlPrefix(urlTemplate))
    }

    /**
     * Returns null when avatarInfo or its slot_arr is missing. Otherwise it returns a provider,
     * possibly empty. Unknown color types are ignored.
     */
    fun loadAvatarColor(avatarInfo: JSONObject?): ColorInfoParameterProvider? {
        return avatarInfo?.optJSONArray("slot_arr")?.let { slotArr ->
            val length = slotArr.length()
            val colorData = ColorInfoParameterProvider()

            for (index in 0..<length) {
                val slot = slotArr.optJSONObject(index) ?: continue
                // A missing color_type reads as 0, so the slot is treated as a single color.
                val type = slot.optInt("color_type")
                val slotId = slot.optInt("slot_id").toString()

                when (type) {
                    0 -> {
                        slot.optJSONObject("single_color")?.let { jsonObj ->
                            val color = jsonObj.optLong("custom_color")
                            colorData.putColor(slotId, ColorUtil.long2rgba(color), ColorType.SRGB)
                        }
                    }

                    1 -> {
                        slot.optJSONObject("gradient_type")?.let { jsonObj ->
                            val color0 = jsonObj.optJSONObject("from_color")?.optLong("custom_color") ?: 0L
                            val color1 = jsonObj.optJSONObject("to_color")?.optLong("custom_color") ?: 0L
                            // A missing progress reads as NaN.
                            val progress = jsonObj.optDouble("progress")
                            colorData.putGradientColor(
                                slotId,
                                ColorUtil.long2rgba(color0),
                                ColorUtil.long2rgba(color1),
                                progress,
                                ColorType.SRGB
                            )
                        }
                    }

                    2 -> {
                        // Iris progress is read from gradient_type too and is stored without a
                        // slot id.
                        slot.optJSONObject("gradient_type")?.let { jsonObj ->
                            val progress = jsonObj.optDouble("progress")
                            colorData.putIrisHueShift(progress)
                        }
                    }
                }
            }
            return colorData
        }
    }

    /**
     * Control points from all slots are flattened into one list in slot order.
     */
    internal suspend fun loadPinchFaceDataWithAvatar(
        avatarInfo: JSONObject,
        parentTraceSpan: ZPlanSpanContext
    ): List<ZPlanPinchFaceModel> {
        val span = ZPlanSpanFactory.startSpan("loadPinchFaceData", parentTraceSpan)
        return mutableListOf<ZPlanPinchFaceModel>().also { ret ->
            val slotArr: JSONArray? =
                avatarInfo.optJSONObject("face_info")?.optJSONArray("slot_arr")
            // An empty result sets hasSlot=false on the span. Both paths end the span.
            if (slotArr == null || slotArr.length() <= 0) {
                span?.updateAttribute("hasSlot", false.toString())
                span?.endOk()
                return ret
            }

            for (i in 0..<slotArr.length()) {
                val niceSlot = slotArr.opt(i) as? JSONObject ?: continue
                val controlPoints = niceSlot.optJSONArray("control_points")
                if (controlPoints == null || controlPoints.length() <= 0) {
                    continue
                }
                for (j in 0..<controlPoints.length()) {
                    val ctrlPoint = controlPoints[j] as? JSONObject ?: continue
                    val controlIndex = ctrlPoint.optLong("control_index")
                    // x_per is a percentage: 50 gives 0.5. A missing x_per gives NaN.
                    val value = ctrlPoint.optDouble("x_per") * 0.01
                    ret.add(ZPlanPinchFaceModel(controlIndex, value))
                }
            }
            span?.endOk()
        }
    }

    /**
     * The continuation is resumed on the calling thread before returning, so this never really
     * suspends.
     */
    internal suspend fun loadUgcFAssetInfo(avatarInfo: JSONObject): Map<String, ZPlanUgcFAssetInfo> =
        suspendCoroutine { continuation ->
            val ret = mutableMapOf<String, ZPlanUgcFAssetInfo>()
            val slots = avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
            if (slots == null || slots.length() == 0) {
                continuation.resume(ret)
                return@suspendCoroutine
            }
            val length = slots.length()

            for (index in 0..<length) {
                val slot = slots.optJSONObject(index) ?: continue
                val slotId = slot.optInt("slot_id")
                // A missing ugc_id reads as 0 and is skipped by the next check, as is an explicit
                // 0.
                val ugcId = slot.optJSONObject("custom_data")?.optLong("ugc_id") ?: continue
                if (ugcId == 0L) continue
                val itemData = slot.optJSONObject("item_data") ?: continue
                // A non-empty local texture path is used as the url directly and marks the entry
                // as cached.
                val cacheFassetUrl = itemData.optString("local_ugc_texture_path")
                val isCache: Boolean
                val ugcTexturePath: String
                if (cacheFassetUrl == null || cacheFassetUrl.isEmpty()) {
                    isCache = false
                    ugcTexturePath = itemData.optString("ugc_texture_path") ?: continue
                } else {
                    isCache = true
                    ugcTexturePath = cacheFassetUrl
                }
                val ugcUrl = if (isCache) {
                    ugcTexturePath
                } else {
                    // The url is the ugc prefix plus the texture path with every "Texture"
                    // replaced by "Filement", plus ".zip". For example, "a/Texture_1" becomes
                    // "<prefix>a/Filement_1.zip".
                    val ugcUrlPrefix = this.ugcUrl(ugcId)
                    val ugcUrlSuffix = ugcTexturePath.replace("Texture", "Filement")
                    ugcUrlPrefix + ugcUrlSuffix + ".zip"
                }
                val ugcFassetInfo = if (isCache) {
                    ZPlanUgcFAssetInfo(
                        slotId,
                        ugcId,
                        ugcUrl,
                        isCache,
                    )
                } else {
                    ZPlanUgcFAssetInfo(
                        slotId,
                        ugcId,
                        ugcUrl,
                    )
                }
                // Entries are keyed by slot id string, so a later slot with the same id replaces
                // an earlier one.
                ret[slotId.toString()] = ugcFassetInfo
            }
            continuation.resume(ret)
        }

    internal suspend fun slotFAssetMapWithAvatar(
        parentTraceSpan: ZPlanSpanContext,
        avatarInfo: JSONObject,
        template: FilamentUrlTemplate,
        enablePlugin2: Boolean,
    ): Pair<MutableMap<String, ZPlanFAsset>, Boolean> {
        return coroutineScope {
            val span =
                ZPlanSpanFactory.startSpan(this@ZPlanAvatarResourceHelper::slotFAssetMapWithAvatar.name, parentTraceSpan)
            val slotFAssetMap = mutableMapOf<String, ZPlanFAsset>()
            var dynamicLoad = true
            var usePlugin2 = enablePlugin2

            // The do/while(false) is a breakable block: every break@defer leaves dynamicLoad at
            // its default of true, so a deform level of 1 or 2, a missing toggle proxy, a missing
            // value or a tag set without "slot_id" all keep dynamic loading on.
            defer@ do {
                if (AppConfigManager.getDeformLevel() in 1..2) {
                    break@defer
                }
                val dynamicLoadCfgValue =
                    ProxyManager.get(IFilamentToggleProxy::class.java)
                        ?.boolValue(FilamentTogglePlugin.ZPLAN_LITE_DYNAMIC_LOAD_FASSET)
                        ?: break@defer
                val tagSetString = ProxyManager.get(IFilamentToggleProxy::class.java)
                    ?.jsonValue(FilamentTogglePlugin.LITE_DYNAMIC_LOAD_FASSET) ?: break@defer
                val tagSet =
                    (StringUtil.toJSONObject(tagSetString)?.optJSONArray("slot_id")
                        ?: break@defer).run {
                        mutableSetOf<String>().also { ret ->
                            for (i in 0..<length()) {
                                ret.add(optString(i))
                            }
                        }
                    }
                // When all config is present, dynamic loading stays on only if the toggle is on
                // and the template gender's fAssetGender char is listed in the tag set.
                dynamicLoad = dynamicLoadCfgValue && tagSet.contains(template.gender.fAssetGender.char)
            } while (false)

            if (span != null) {
                span.updateAttribute("dynamicLoad", dynamicLoad.toString())
            }
            val slots = mutableListOf<JSONObject>()


            // Avatar slots come before makeup slots, so a makeup slot with the same slot id
            // overwrites the avatar entry in the map.
            avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")?.let { slotArr ->
                slots.concat(slotArr)
            }
            avatarInfo.optJSONObject("makeup_info")?.optJSONArray("slot_arr")?.let { makeupInfo ->
                slots.concat(makeupInfo)
            }

            for (slot in slots) {
                // Throws CancellationException between slots once the scope is cancelled, so a
                // cancelled load stops early.
                ensureActive()

                val itemId = slot.optLong("item_id")
                val slotId = slot.optLong("slot_id")

                // An item id of 0 marks an empty slot. Only the lower-body slot still gets an
                // entry, the empty-pants asset, and every other empty slot is dropped.
                if (itemId == 0L) {
                    if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_LOWERBODY.value) {
                        slotFAssetMap[slotId.toString()] =
                            ZPlanFAsset(
                                gender = template.gender,
                                slotId = slotId,
                                url = FAssets.Default.emptyPantsFAsset(template.gender),
                                itemId = itemId,
                                useDynamicLayer = dynamicLoad,
                            )
                    }
                    continue
                }

                val proxy = ProxyManager.get(IFilamentToggleProxy::class.java)
                val slotMask = proxy?.jsonValue("zplan_lite_slot_mask")
                if (TextUtils.isEmpty(slotMask)) {
                    FLog.e(TAG, "slotMask is empty")
                }
                // With no configured mask, slots 110 and 116 are masked by default. Masked slots
                // get no asset.
                val jsonObj =
                    (if (TextUtils.isEmpty(slotMask)) "{\"slot_id\": [110, 116]}" else slotMask)?.let {
                        StringUtil.toJSONObject(it)
                    }
                val jsonArr = jsonObj?.optJSONArray("slot_id")
                var slotIdInSlotArray = false
                for (i in 0..<(jsonArr?.length() ?: 0)) {
                    if (slotId == jsonArr?.optLong(i, 0)) {
                        slotIdInSlotArray = true
                        break
                    }
                }
                if (slotIdInSlotArray) {
                    continue
                }

                // For a male template, the first non-empty, unmasked slot switches plugin2 off for
                // the rest of the loop and for the returned flag. Under plugin2, only headdress,
                // hair and face slots are handed to the handlers here.
                if (usePlugin2) {
                    if (template.gender == Gender.MALE) {
                        usePlugin2 = false
                    } else if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HEADDRESS.value) {
                        handlePlugin2Headdress(slotFAssetMap, template, slot)
                    } else if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value
                        || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_FACE.value
                    ) {
                        handlePlugin2Hair(slotFAssetMap, template, slot, span, avatarInfo)
                    }

                    // Only slots for which a handler stored a non-empty url are reported.
                    val url2Report = slotFAssetMap[slotId.toString()]?.url
                    if (!url2Report.isNullOrEmpty()) {
                        ZPlanReportManager.reportZPLanAvatarGetItemBlendShapeURL(slotId.toString(), url2Report)
                    }
                } else {
                    slotFAssetMap[slotId.toString()] =
                        ZPlanFAsset(
                            gender = template.gender,
                            slotId = slotId,
                            url = constructAssetInfo(slotId, itemId, template).url,
                            itemId = itemId,
                            useDynamicLayer = dynamicLoad,
                        )
                }
            }

            span?.endOk()
            Pair(slotFAssetMap, usePlugin2)
        }

    }

    /**
     * Unlike slotFAssetMapWithAvatar, slots with item id 0 are kept here, keyed by the Long slot
     * id.
     */
    internal suspend fun slotItemMapWithAvatar(
        avatarInfo: JSONObject,
        template: FilamentUrlTemplate,
    ): Map<Long, ZPlanFAssetInfo> = suspendCoroutine { continuation ->
        val ret = mutableMapOf<Long, ZPlanFAssetInfo>()
        val slots = mutableListOf<JSONObject>()


        avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")?.let { slotArr ->
            slots.concat(slotArr)
        }
        avatarInfo.optJSONObject("makeup_info")?.optJSONArray("slot_arr")?.let { makeupInfo ->
            slots.concat(makeupInfo)
        }

        var hat: JSONObject? = null
        var headdress: JSONObject? = null
        var hair: JSONObject? = null

        for (slot in slots) {
            val slotId = slot.optLong("slot_id")
            val slotIdHit = slot.optLong("item_id")

            val filamentToggle =
                ProxyManager.get(IFilamentToggleProxy::class.java)
            var slotMask = filamentToggle?.jsonValue("zplan_lite_slot_mask")
            if (TextUtils.isEmpty(slotMask)) {
                FLog.e(TAG, "slotMask is empty")
                slotMask = "{\"slot_id\": [110, 116]}"
            }
            val jsonObj =
                slotMask?.let { StringUtil.toJSONObject(it) }
            val jsonArr = jsonObj?.optJSONArray("slot_id")
            val slotIdInSlotArray = (jsonArr?.length() ?: 0).let { len ->
                (0..<len).any { i -> jsonArr?.optLong(i, 0L) == slotId }
            }
            if (slotIdInSlotArray) {
                continue
            }

            // 特殊处理头发，帽子，头饰，使用融合的头发作为头发
            ret[slotId] = constructAssetInfo(slotId, slotIdHit, template)
            when (slotId) {
                AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAT.value -> {
                    hat = slot
                }

                AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HEADDRESS.value -> {
                    headdress = slot
                }

                AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value -> {
                    hair = slot
                }
            }
        }
        // Hat, headdress and hair hold the last unmasked slot seen for each. The hair entry may
        // then be replaced by the item chosen from all three.
        val updateHairInfo = getUpdateHairInfo(hat, headdress, hair)
        if (updateHairInfo.needUpdate) {
            val slotId = AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value
            // needUpdate is relied on to imply a non-null itemId.
            ret[slotId] = constructAssetInfo(slotId, updateHairInfo.itemId!!, template)
        }

        continuation.resume(ret)
    }

    fun unzipDirPathWithUrl(url: String, urlTemplate: FilamentUrlTemplate): String? {
        val cachePath = FilamentFileUtil.systemCacheDirectory()
        val splitUrlPrefix = getSplitShaderUrlPrefix(urlTemplate)
        return if (cachePath.startsWith("/sdcard")) {
            if (url.startsWith("https://assets.example")) {
                val ugcFsPath = FilamentFileUtil.pathAppend(cachePath, "ugc/" + url.filename())
                ugcFsPath
            } else if (url.startsWith(splitUrlPrefix)) {
                val unwrap = FilamentUrl(splitUrlPrefix)
                FilamentFileUtil.pathAppend(cachePath, "${unwrap.version()}/${unwrap.path()}")
            } else {
                val unwrap = FilamentUrl(url)
                if (!unwrap.isValid) {
                    // A url that FilamentUrl cannot parse yields no directory.
                    return null
                } else {
                    FilamentFileUtil
                        .pathAppend(
                            cachePath,
                            "${unwrap.version()}/${unwrap.path()}"
                        )
                        .replace(".fasset", "")
                }
            }
        } else {
            // Split-shader urls are hashed by their common prefix, so they all share one
            // directory.
            val urlMD5 = (if (url.startsWith(splitUrlPrefix)) FilamentMD5Util.md5(splitUrlPrefix) else FilamentMD5Util.md5(url))
            if (urlMD5.isEmpty()) {
                FLog.i(TAG, "urlMD5 is empty")
                return null
            }
            // The first two characters of the hash name the parent directory and the rest the
            // child, e.g. a hash "ab12…" gives "<cache>/ab/12…". The empty check above guarantees
            // substring has input.
            val dirName1 = urlMD5.substring(0, 2)
            val dirName2 = urlMD5.substring(2)
            FilamentFileUtil.pathAppend(cachePath, "$dirName1/$dirName2")
        }
    }
}
