package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.BootResourceModel
import com.tencent.filament.zplan.avatar.model.ColorInfoParameterProvider
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.avatar.model.MakeUpConfig
import com.tencent.filament.zplan.avatar.model.ReloadAvatarResourceModel
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplan.avatar.model.ZPlanDressUpFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanMakeUpFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanUpdateHairInfo
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentQQMCProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentReportProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentThreadPoolProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.log.FLog
import java.io.File
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Feature flags and the resource black list are read once, when this object is first initialised;
 * later flag changes are not picked up.
 */
object ZPlanAvatarResourceHelper {
    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"
    private const val UGC_PREFIX = "https://ugc.example"

    private val threadPoolProxy: IFilamentThreadPoolProxy = ProxyManager.get(IFilamentThreadPoolProxy::class.java)
    private val reportProxy: IFilamentReportProxy = ProxyManager.get(IFilamentReportProxy::class.java)

    private val etagFileLock = ReentrantLock()

    private var eTagsFromChannel = ConcurrentSkipListSet<String>()

    private val downloader: ZPlanAvatarDownloader

    private val downloadAgainWhenFileNotFound: Boolean

    private val isDownloadFromNetWhen304: Boolean

    private val resBlackList: List<Int>

    init {
        // downloads are stored under the system cache directory
        val cacheDir = FilamentFileUtil.systemCacheDirectory()
        val downloadDir = FilamentFileUtil.pathAppend(cacheDir, "avatarDownload")
        downloader = ZPlanAvatarDownloader(downloadDir)
        downloadAgainWhenFileNotFound = FilamentFeatureUtil.needDownloadAgainWhenFileNotFound()
        isDownloadFromNetWhen304 = FilamentFeatureUtil.is304AsDownload()
        // The black list is only parsed when the feature is enabled; otherwise it stays empty.
        resBlackList = if (FilamentFeatureUtil.enableResourceBlackList()) {
            extractBlackListFromJson(FilamentFeatureUtil.getResourceBlackListString())
        } else {
            emptyList()
        }
    }

    /**
     * Null, empty or malformed input yields an empty list, as does a missing "res_black_list" key.
     * Entries that are not numbers become 0 through optInt.
     */
    private fun extractBlackListFromJson(blackListJson: String?): List<Int> {
        val blackList = ArrayList<Int>()
        FLog.i(TAG, "extractBlackListFromJson: $blackListJson")
        if (blackListJson.isNullOrEmpty()) {
            return blackList
        }
        val blackListArray = try {
            JSONObject(blackListJson).optJSONArray("res_black_list")
        } catch (e: JSONException) {
            FLog.e(TAG, "extractBlackListFromJson, exception", e)
            null
        }
        if (blackListArray != null && blackListArray.length() > 0) {
            val total = blackListArray.length()
            for (idx in 0 until total) {
                blackList.add(blackListArray.optInt(idx))
            }
        }
        return blackList
    }

    /**
     * Returns true when the etag record is null, lacks "etag" or "filepath", points to a file that
     * no longer exists, or holds a different etag than the server sent. For example, a stored
     * "abc" against a server "abd" returns true.
     */
    private fun checkNeedWriteEtagFile(
        etag304FileJsonObject: JSONObject?,
        eTagFromServer: String?
    ): Boolean {
        val etagFromEtagFile = etag304FileJsonObject?.optString("etag")
        val filepathFromEtagFile = etag304FileJsonObject?.optString("filepath")
        if (etagFromEtagFile.isNullOrEmpty()
            || filepathFromEtagFile.isNullOrEmpty()
            || !(File(filepathFromEtagFile).exists())
            || etagFromEtagFile != eTagFromServer
        ) {
            return true
        }
        return false
    }

    /**
     * Depends on the numeric order of the AvatarSlot values: HAT..HAIR and OUTLINE..EYESOCKET are
     * inclusive ranges, so any slot added inside them counts as a head slot.
     */
    private fun isHeadSlot(slotId: Long): Boolean {
        return (slotId in AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAT.value..AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value
                || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_MASK.value
                || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EARRINGS.value
                || slotId in AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_OUTLINE.value..AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYESOCKET.value
                || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_LIPSTICK.value
                || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_AEGYOSAL.value
                || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_BEARD.value)
    }

    private fun isBodyTypeSlot(slotId: Long): Boolean {
        return slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_BODY.value
    }

    private fun isMakeUpSlot(slotId: Long): Boolean {
        // Covers the inclusive range OUTLINE..BEARD, leaving out only EYEBROW.
        return (slotId in AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_OUTLINE.value..AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_BEARD.value
                && slotId != AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYEBROW.value)
    }

    private fun getUpdateHairInfo(
        faceMakeUp: JSONObject?,
        assetByAvatarConfig: JSONObject?,
        spaceAvatarHairInfo: JSONObject?
    ): ZPlanUpdateHairInfo {
        // Any missing piece, empty additional_info, absent "id" or unparsable JSON gives
        // ZPlanUpdateHairInfo(false) instead of an error.
        if (faceMakeUp == null || spaceAvatarHairInfo == null) {
            return ZPlanUpdateHairInfo(false)
        }
        val itemData = spaceAvatarHairInfo.optJSONObject("item_data") ?: return ZPlanUpdateHairInfo(
            false
        )
        val additionalInfo = itemData.optString("additional_info") ?: return ZPlanUpdateHairInfo(
            false
        )
        if (additionalInfo.isEmpty()) {
            return ZPlanUpdateHairInfo(false)
        }
        try {
            val additionalInfoJson = JSONObject(additionalInfo)
            if (!additionalInfoJson.has("id")) {
                return ZPlanUpdateHairInfo(false)
            }
            val hairItemId = additionalInfoJson.optLong("id")
            FLog.i(TAG, "getUpdateHairInfo hairItemId: $hairItemId")
            return ZPlanUpdateHairInfo(true, hairItemId)
        } catch (e: Throwable) {
            FLog.e(TAG, "getUpdateHairInfo error:", e)
            return ZPlanUpdateHairInfo(false)
        }
    }

    /**
     * Every element of src must be a JSON object, because optJSONObject's result is held in a
     * non-null JSONObject.
     */
    private fun concat(dst: MutableList<JSONObject>, src: JSONArray) {
        val total = src.length()
        if (total <= 0) {
            return
        }
        var idx = 0
        while (idx < total) {
            val jsonObj: JSONObject = src.optJSONObject(idx)
            dst.add(jsonObj)
            ++idx
        }
    }

    private fun genderWithAvatar(avatarJson: JSONObject): EnumUserGender {
        val genderValue = avatarJson.optInt("gender")
        var gender = EnumUserGender.toGender(genderValue)
        // An uninitialised gender falls back to female.
        if (gender == EnumUserGender.GENDER_UNINIT) {
            gender = EnumUserGender.GENDER_FEMALE
        }
        return gender
    }

    /**
     * Only female and male are accepted; any other gender throws. For example, male with LOD mode
     * puts "M_Face_Lod2/SK_CH_M_Facial" in place of "{filename}".
     */
    private fun getFaceUrl(gender: EnumUserGender, info: FilamentUrlTemplate, isLodMode: Boolean): String {
        val defaultHeadFilename: String = when(gender) {
            EnumUserGender.GENDER_FEMALE -> if(isLodMode) "Face_Lod2/SK_CH_Face" else "Face/SK_CH_Face"
            EnumUserGender.GENDER_MALE -> if(isLodMode) "M_Face_Lod2/SK_CH_M_Facial" else "M_Face/SK_CH_M_Facial"
            else -> throw RuntimeException("fetchTorsoFAssetsWithAvatar, gender is illegal")
        }
        val template = if(FilamentFeatureUtil.enableCompressTextureHead()) {
            FLog.i(TAG, "defaultTorsoV2 Enabled")
            info.defaultTorsoUrlV2
        }else{
            info.defaultTorsoUrl
        }
        return template.replace("{filename}", defaultHeadFilename)
    }

    /**
     * Makeup slots use the makeup template (the V2 one when compressed makeup textures are
     * enabled); all other slots use the dress-up template. For example, resId 1234 replaces
     * "{res_id}" with "1234".
     */
    private fun constructAssetInfo(slotId: Long, resId: Long, info: FilamentUrlTemplate): ZPlanFAssetInfo {
        if (isMakeUpSlot(slotId)) {
            val mcProxy = ProxyManager.get(IFilamentQQMCProxy::class.java)
            val template = if(FilamentFeatureUtil.enableCompressTextureMakeup()) {
                info.makeupUrlV2
            }else{
                info.makeupUrl
            }
            val realURL = template.replace("{res_id}", resId.toString())
            return ZPlanMakeUpFAssetInfo(slotId, resId, realURL)
        } else {
            val realURL = info.dressupUrl.replace("{res_id}", resId.toString())
            return ZPlanDressUpFAssetInfo(slotId, resId, realURL)
        }
    }

    private fun getSplitShaderUrlPrefix(info: FilamentUrlTemplate): String {
        val splitApproxUrl = info.materialSplitUrl
        // Drops the last path segment, so "a/b/c.json" gives "a/b". A URL with no '/' is returned
        // whole.
        return splitApproxUrl.substringBeforeLast('/')
    }

    private fun loadUgcResData(model: ReloadAvatarResourceModel): JSONObject {
        val output = JSONObject()
        model.ugcResData.forEach { (resId, data) ->
            val pathString = data.jsonPath
            output.put(resId, pathString)
        }
        return output
    }

    // custom data
    private fun loadPinchFaceData(model: ReloadAvatarResourceModel, goodIds: List<Long>): JSONObject {
        val info = JSONObject()

        val control_points = JSONArray()
        model.pinchFaceData.forEach { v ->
            val item = JSONObject()
            item.put("groupID", v.groupID)
            item.put("pos", v.pos)
            control_points.put(item)
        }

        // The initializer still refers to the parameter, because the new local is not in scope
        // yet. Ids are written as strings.
        val goodIds = JSONArray().apply {
            goodIds.forEach { id ->
                put(id.toString())
            }
        }

        val userData = JSONObject().apply {
            put("control_points", control_points)
            put("goodIDs", goodIds)
            put("blinkRatio", 1)
        }

        info.put("userData", userData)
        info.put("configJsonPath", model.pinchFaceConfigPath)
        info.put("gender", EnumUserGender.toGenderString(model.gender.value))
        return info
    }

    /**
     * Modifies assetByAvatarConfig in place and returns that same object; any existing
     * "dressUpInfo" and "makeUpInfo" entries are replaced.
     */
    private fun buildReloadAvatarJSON(bodyTypeUrlMap: Map<String, String>, makeUpDrawingInfo: Map<String, MakeUpConfig>,
                                      colorInfoParameterProvider: ColorInfoParameterProvider,
                                      assetByAvatarConfig: JSONObject): JSONObject {
        val gltfMap = JSONObject()
        bodyTypeUrlMap.forEach { (slotId, gltfFilePath) ->
            gltfMap.put(slotId, gltfFilePath)
        }

        val dressUpInfo = JSONObject()
        dressUpInfo.put("slotGltfMap", gltfMap)

        assetByAvatarConfig.put("dressUpInfo", dressUpInfo)

        val slotMakeupTextureMap = JSONObject()
        makeUpDrawingInfo.forEach { (slotId, makeUpConfig) ->
            slotMakeupTextureMap.put(slotId, makeUpConfig.toJSON())
        }

        val makeUpInfo = JSONObject()
        makeUpInfo.put("slotMakeupTextureMap", slotMakeupTextureMap)

        assetByAvatarConfig.put("makeUpInfo", makeUpInfo)

        colorInfoParameterProvider.mergeTo(assetByAvatarConfig)

        return assetByAvatarConfig
    }

    private fun kawaiiUrl(info: FilamentUrlTemplate): String {
        return info.kawaiiConfig
    }

    private val taskMapLock = ReentrantLock()
    /**
     * Maps a download key to every continuation waiting on it. Access it only while holding
     * taskMapLock.
     */
    private val taskMap = mutableMapOf<String, MutableList<Continuation<Resource>>>()

    private fun onAvatarDownloadSuccess(itemPath: String, md5: String, cancelled: Boolean) {
        // The entry is removed under the lock, and its waiters are resumed after the lock is
        // released. Each continuation is therefore resumed at most once, and none of them runs
        // while the lock is held. If the key has no entry, nothing happens.
        taskMapLock.withLock {
            taskMap.remove(itemPath)
        }?.apply {
            forEach { continuation ->
                continuation.resume(Resource(md5, cancelled))
            }
        }
    }

    private fun onAvatarDownloadFail(url: String, errorCode: Int, errorMsg: String?) {
        taskMapLock.withLock {
            // The key must match the one the waiters registered under. Every waiter gets its own
            // DOWNLOAD_FAIL exception carrying the error code, message and url.
            taskMap.remove(url)
        }?.forEach { continuation ->
            val fetchFileException =
                FetchFileException(FetchFileException.Type.DOWNLOAD_FAIL, errorCode, errorMsg, url)
            continuation.resumeWithException(fetchFileException)
        }
    }

    private val avatarResourceCache = AvatarResourceCache<ReloadAvatarResourceModel>()
    private val bootResourceCache = AvatarResourceCache<BootResourceModel>()
}
