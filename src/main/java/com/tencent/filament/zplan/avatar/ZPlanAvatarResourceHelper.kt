/*
 * Finds, downloads and unpacks the files an avatar needs, then builds the reload JSON from them.
 * Each resource goes through fetchZipFileWithUrl. unzipDirPathWithUrl maps the URL to a cache
 * directory, and a directory that already verifies is reused. Otherwise one download per URL runs
 * while every concurrent caller waits in taskMap, and processDownloadSuccess unpacks it into a
 * sibling temp directory, checks it and renames it into place before resuming them.
 * fetchFileWithUrl picks the wanted file out of that directory; the fetch* methods run many such
 * fetches side by side in coroutines and merge their paths and downloadFromNet flags into boot and
 * reload models, which AvatarResourceCache instances can memoise and buildAvatarInfo turns into
 * JSON.
 */
package com.tencent.filament.zplan.avatar

import android.text.TextUtils
import com.tencent.filament.zplan.animation.ZPlanAction
import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarResourceModel
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.BootResourceModel
import com.tencent.filament.zplan.avatar.model.ColorInfoParameterProvider
import com.tencent.filament.zplan.avatar.model.ColorType
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.avatar.model.MakeUpConfig
import com.tencent.filament.zplan.avatar.model.ReloadAvatarResourceModel
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplan.avatar.model.TorsoSlot
import com.tencent.filament.zplan.avatar.model.ZPlanCommonGltfFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanDressUpFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanDressUpFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanMakeUpFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanMakeUpFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanPinchFaceModel
import com.tencent.filament.zplan.avatar.model.ZPlanUgcFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanUgcFAssetInfo
import com.tencent.filament.zplan.avatar.model.ZPlanUpdateHairInfo
import com.tencent.filament.zplan.bgplane.Backdrop
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplan.engine.js.FilamentMD5Util
import com.tencent.filament.zplan.engine.js.FilamentZipUtil
import com.tencent.filament.zplan.util.ColorUtil
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentQQMCProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentReportProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentThreadPoolProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentToggleProxy
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.FilamentUrl
import com.tencent.filament.zplanservice.util.dirname
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.filament.zplanservice.verify.FilamentVerificationHelper
import com.tencent.zplan.common.utils.StringUtil
import com.tencent.zplan.zplantracing.ZPlanSpan
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.io.File
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds process-wide state: the shared downloader, the table of downloads in flight and the two
 * resource caches, so every caller in the process sees the same downloads and cache entries.
 */
object ZPlanAvatarResourceHelper {
    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"
    private const val UGC_PREFIX = "https://ugc.example"

    private val threadPoolProxy: IFilamentThreadPoolProxy? = ProxyManager.get(IFilamentThreadPoolProxy::class.java)

    private val etagFileLock = ReentrantLock()

    /**
     * URLs whose ETag record handleETagInfoFromChannel has already taken; entries are never
     * removed here, so a URL seen once is skipped on later calls.
     */
    private var eTagsFromChannel = ConcurrentSkipListSet<String>()

    /**
     * Downloads into the avatarDownload folder under the system cache directory and also keeps the
     * ETag records read and written by saveETagAndFassetPathIfNeed.
     */
    private val downloader: ZPlanAvatarDownloader

    /**
     * Read once at init: when true, fetchFileWithUrl deletes a cached directory that lacks the
     * wanted file and fetches the URL one more time instead of failing at once.
     */
    private val downloadAgainWhenFileNotFound: Boolean

    /**
     * When true, a 304 response still reports the resource as downloaded from the network; when
     * false, a 304 counts as reuse of what is already on disk.
     */
    private val isDownloadFromNetWhen304: Boolean

    /**
     * Resource ids parsed once at init from the feature config; empty when the black-list switch
     * is off or the JSON is missing or malformed.
     */
    private val resBlackList: List<Int>

    init {
        // downloads are stored under the system cache directory
        val cacheDir = FilamentFileUtil.systemCacheDirectory()
        val downloadDir = FilamentFileUtil.pathAppend(cacheDir, "avatarDownload")
        downloader = ZPlanAvatarDownloader(downloadDir)
        downloadAgainWhenFileNotFound = FilamentFeatureUtil.needDownloadAgainWhenFileNotFound()
        isDownloadFromNetWhen304 = FilamentFeatureUtil.is304AsDownload()
        resBlackList = if (FilamentFeatureUtil.enableResourceBlackList()) {
            extractBlackListFromJson(FilamentFeatureUtil.getResourceBlackListString())
        } else {
            emptyList()
        }
    }

    /**
     * Reads the array under res_black_list, e.g. {"res_black_list":[12,34]} gives [12, 34]. A null
     * or empty string, a parse error or a missing key gives an empty list instead of throwing, and
     * an entry that is not a number becomes 0 through optInt.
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
     * Head slots are the inclusive id range HAT..HAIR, the range OUTLINE..EYESOCKET and five
     * single ids. The ranges depend on the enum's numeric order. combineAvatarInfoWithFaceStr
     * strips these slots, and buildAvatarInfo keeps only these when onlyHeadSlot is set.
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

    /**
     * Make-up slots are the inclusive range OUTLINE..BEARD minus EYEBROW; constructAssetInfo and
     * getUrlBySlotIdAndItemId give them make-up texture URLs instead of dress-up model URLs.
     */
    private fun isMakeUpSlot(slotId: Long): Boolean {
        return (slotId in AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_OUTLINE.value..AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_BEARD.value
                && slotId != AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYEBROW.value)
    }

    /**
     * Reads a replacement hair item from spaceAvatarHairInfo.item_data.additional_info, which must
     * be JSON text holding an id; e.g. {"id": 123} gives needUpdate true with item 123. It answers
     * false when faceMakeUp or spaceAvatarHairInfo is null, when item_data or additional_info is
     * missing or empty, when the id key is absent, or when the text is not valid JSON.
     * assetByAvatarConfig is never read.
     */
    private fun getUpdateHairInfo(
        faceMakeUp: JSONObject?,
        assetByAvatarConfig: JSONObject?,
        spaceAvatarHairInfo: JSONObject?
    ): ZPlanUpdateHairInfo {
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
        // Parse errors are caught here, so a malformed additional_info string only turns the hair
        // replacement off and never fails the caller.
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
     * Appends every element of src to dst in order. Each element must be a JSON object, because
     * the non-null declaration rejects the null that optJSONObject returns for anything else.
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

    /**
     * Extension form used where avatar_info and makeup_info slots are merged into one list;
     * JvmName gives it a JVM name apart from the two-argument concat, whose compiled signature
     * would otherwise be the same.
     */
    @JvmName("concatTo")
    private fun MutableList<JSONObject>.concat(src: JSONArray) = concat(this, src)

    /**
     * A gender that toGender reports as GENDER_UNINIT becomes female. Any other value passes
     * through unchanged, and the callers that switch on gender throw for anything but female or
     * male.
     */
    private fun genderWithAvatar(avatarJson: JSONObject): EnumUserGender {
        val genderValue = avatarJson.optInt("gender")
        var gender = EnumUserGender.toGender(genderValue)
        if (gender == EnumUserGender.GENDER_UNINIT) {
            gender = EnumUserGender.GENDER_FEMALE
        }
        return gender
    }

    /**
     * Puts a gender-specific file name into the torso template; isLodMode picks the Lod2 variant,
     * e.g. male in lod mode gives M_Face_Lod2/SK_CH_M_Facial. The V2 template is used when
     * compressed head textures are enabled, and a gender other than female or male throws.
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
     * Picks the asset kind by slot. A make-up slot gets a ZPlanMakeUpFAssetInfo from the make-up
     * template, V2 when compressed make-up textures are on. Every other slot gets a
     * ZPlanDressUpFAssetInfo from the dress-up template. Both replace {res_id} with resId, e.g.
     * 501 in x/{res_id} gives x/501.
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

    /**
     * The prefix is materialSplitUrl up to its last slash, e.g. a/b/{file_name} gives a/b.
     * isSplitShaderUrl and unzipDirPathWithUrl compare URLs against it, so every split shader
     * shares one unpack directory.
     */
    private fun getSplitShaderUrlPrefix(info: FilamentUrlTemplate): String {
        val splitApproxUrl = info.materialSplitUrl
        return splitApproxUrl.substringBeforeLast('/')
    }

    /**
     * Maps each UGC resource key to the path of its JSON file; the result becomes ugcResMap in the
     * reload JSON.
     */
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
     * Writes the slot-to-glTF map under dressUpInfo.slotGltfMap and each make-up slot's texture
     * config under makeUpInfo.slotMakeupTextureMap, then lets the color provider merge into the
     * same object. It mutates assetByAvatarConfig and returns that same instance, not a copy.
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

    /**
     * Guards taskMap, which both callers of fetchZipFileWithUrl and the downloader's callbacks
     * touch from different threads.
     */
    private val taskMapLock = ReentrantLock()
    /**
     * Maps each URL in flight to the continuations waiting on it. The first caller for a URL
     * starts the download and later callers only add themselves, so one URL is not downloaded
     * twice at once.
     */
    private val taskMap = mutableMapOf<String, MutableList<Continuation<Resource>>>()

    /**
     * Takes the waiter list out under the lock, then resumes the waiters after the lock is
     * released, so resumed code never runs while taskMapLock is held. Each waiter gets a Resource
     * built from the given path and network flag; a URL with no waiters is ignored.
     */
    private fun onAvatarDownloadSuccess(itemPath: String, md5: String, cancelled: Boolean) {
        taskMapLock.withLock {
            taskMap.remove(itemPath)
        }?.apply {
            forEach { continuation ->
                continuation.resume(Resource(md5, cancelled))
            }
        }
    }

    /**
     * Removes the URL's waiters under the lock and fails each one with its own DOWNLOAD_FAIL
     * FetchFileException carrying errorCode, so one failed download fails every caller that joined
     * it.
     */
    private fun onAvatarDownloadFail(url: String, errorCode: Int, errorMsg: String?) {
        taskMapLock.withLock {
            taskMap.remove(url)
        }?.forEach { continuation ->
            val fetchFileException =
                FetchFileException(FetchFileException.Type.DOWNLOAD_FAIL, errorCode, errorMsg, url)
            continuation.resumeWithException(fetchFileException)
        }
    }

    /**
     * Reload and boot models memoised by key when enableAvatarResourceCache is on; clearCache
     * empties both.
     */
    private val avatarResourceCache = AvatarResourceCache<ReloadAvatarResourceModel>()
    private val bootResourceCache = AvatarResourceCache<BootResourceModel>()

    private const val LOG_TAG = TAG

    /**
     * Completes a download for every caller waiting on url. The status must be 200 or 304 and a
     * file path present; the archive is then unzipped into a random sibling directory, optionally
     * md5-checked and renamed onto unzipDirPath. Each return below resumes the waiters through
     * onAvatarDownloadFail or onAvatarDownloadSuccess. Failures after unzipping remove the temp
     * directory, and each has its own code: 301000 path, 301002 unzip, 301003 md5, 301004 rename.
     */
    internal fun processDownloadSuccess(
        spanContext: ZPlanSpanContext?,
        url: String,
        unzipDirPath: String,
        needVerifyMd5: Boolean,
        filePath: String?,
        statusCode: Int,
        urlTemplate: FilamentUrlTemplate,
    ) {
        // Any other status, e.g. 404, fails the waiters with the status as both the error code and
        // the message.
        if (statusCode != 200 && statusCode != 304) {
            FLog.e(LOG_TAG, "download fail. statusCode: $statusCode, url: $url")
            onAvatarDownloadFail(url, statusCode, statusCode.toString())
            return
        }
        if (filePath == null) {
            FLog.e(LOG_TAG, "download fail. filePath is null, url: $url")
            onAvatarDownloadFail(url, 301000, "filePath is null")
            return
        }
        // 先解压到同级的随机临时目录，校验通过后再重命名到目标目录
        val randomDirName = FilamentMD5Util.md5(url + Math.random())
        // The temp directory sits in unzipDirPath's parent, so the final move is a rename inside
        // one folder and a half-unpacked archive never appears at the target path; md5 of the URL
        // plus a random number keeps concurrent unpacks apart.
        val tempUnzipDirPath = unzipDirPath.substringBeforeLast(File.separator) + "/" + randomDirName
        val unzipSpan = ZPlanSpanFactory.startSpan("unzip", spanContext)
        if (!FilamentZipUtil.unzip(filePath, tempUnzipDirPath)) {
            FLog.e(LOG_TAG, "unzip fail. url: $url")
            FilamentFileUtil.deleteDirSafely(tempUnzipDirPath)
            unzipSpan?.endError("unzip fail")
            onAvatarDownloadFail(url, 301002, "unzip fail")
            return
        }
        unzipSpan?.endOk()
        // The md5 check only runs when the caller asked for it, e.g. fetchIndirectLightToPath
        // passes checkMd5 = true; a failure is not traced on a span.
        if (needVerifyMd5 && !FAssetChecker.passMd5Verify(tempUnzipDirPath)) {
            FLog.e(LOG_TAG, "verify md5 fail. url: $url")
            FilamentFileUtil.deleteDirSafely(tempUnzipDirPath)
            onAvatarDownloadFail(url, 301003, "verify md5 fail")
            return
        }
        // When the resource-check config enables generation, a verification file named after the
        // URL's file name is written into the temp directory before the move, so it lands next to
        // the unpacked files.
        if (FilamentFeatureUtil.fetchFilamentResourceCheckConfig().enableGenerate) {
            FilamentVerificationHelper.generateVerifyFile(tempUnzipDirPath, url.filename())
        }
        val renameSpan = ZPlanSpanFactory.startSpan("rename", spanContext)
        // Split-shader URLs all share one target directory, so their files are merged into it one
        // by one; any other resource replaces its whole directory in one rename.
        val isRenameSuccess = if (isSplitShaderUrl(url, urlTemplate)) {
            renameSplitShader(url, tempUnzipDirPath, unzipDirPath)
        } else {
            renameResourceDir(url, tempUnzipDirPath, unzipDirPath)
        }
        if (!isRenameSuccess) {
            FLog.e(LOG_TAG, "rename fail. url: $url")
            FilamentFileUtil.deleteDirSafely(tempUnzipDirPath)
            renameSpan?.endError("rename fail")
            onAvatarDownloadFail(url, 301004, "rename fail")
            return
        }
        renameSpan?.endOk()
        FLog.i(LOG_TAG, "fetchZipFile success. url: $url")
        // A 304 means the archive on disk was reused, so the flag is false unless
        // isDownloadFromNetWhen304 is set; e.g. status 200 gives true, 304 with the switch off
        // gives false.
        onAvatarDownloadSuccess(url, unzipDirPath, statusCode != 304 || isDownloadFromNetWhen304)
    }

    /**
     * Moves the whole unpacked directory onto the target in a single rename and logs the URL when
     * that fails.
     */
    private fun renameResourceDir(url: String, srcDirPath: String, dstDirPath: String): Boolean {
        val srcDir = File(srcDirPath)
        val dstDir = File(dstDirPath)
        var renameResult = srcDir.renameTo(dstDir)
        // A destination that already exists blocks the rename; it is removed and the rename is
        // tried once more, so the fresh extraction replaces it.
        if (!renameResult && dstDir.exists()) {
            FilamentFileUtil.deleteDirSafely(dstDirPath)
            renameResult = srcDir.renameTo(dstDir)
        }
        if (!renameResult) {
            FLog.e(LOG_TAG, "renameDir fail. result: $renameResult, url: $url")
            return false
        }
        return true
    }

    /**
     * Moves each top-level entry of the temp directory into the shared split-shader directory,
     * creating it if needed. Success is judged by whether the destination entry exists afterwards,
     * so a file already left there by an earlier shader archive counts as moved even when its
     * rename fails. A temp directory that cannot be listed returns false.
     */
    private fun renameSplitShader(url: String, srcDirPath: String, dstDirPath: String): Boolean {
        val childFilenameList = File(srcDirPath).list()
        if (childFilenameList == null) {
            FLog.e(LOG_TAG, "renameSingleFile fail. childFilenameList is null. url: $url")
            return false
        }
        val dstDir = File(dstDirPath)
        if (!dstDir.exists()) {
            dstDir.mkdirs()
        }
        // 逐个移动子文件到目标目录
        for (childFilename in childFilenameList) {
            val srcFilePath = FilamentFileUtil.pathAppend(srcDirPath, childFilename)
            val dstFilePath = FilamentFileUtil.pathAppend(dstDirPath, childFilename)
            val dstFile = File(dstFilePath)
            val renameResult = File(srcFilePath).renameTo(dstFile)
            if (!dstFile.exists()) {
                FLog.e(
                    LOG_TAG,
                    "renameSingleFile fail. result: $renameResult, url: $url, file:$childFilename",
                )
                return false
            }
        }
        return true
    }

    /**
     * Asks the downloader for the stored ETag of the URL through a callback and stores the
     * channel's record only when it differs, so an unchanged ETag causes no write.
     */
    private fun saveETagAndFassetPathIfNeed(info: ETagInfo) {
        downloader.getEtagMessage(info.url) { savedETag ->
            if (savedETag != info.eTag) {
                downloader.saveEtagMessage(info)
            }
        }
    }

    /**
     * Returns false as soon as avatar_info lists a shoes slot, so the default feet are not fetched
     * under shoes; with no slot array or no shoes slot it returns true.
     */
    internal fun shouldFetchFeet(avatarJson: JSONObject): Boolean {
        val slotArray = avatarJson.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
        if (slotArray != null && slotArray.length() > 0) {
            val length = slotArray.length()
            for (i in 0 until length) {
                val slot = slotArray.optJSONObject(i)
                if (slot != null &&
                    slot.optLong("slot_id") == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_SHOES.value.toLong()
                ) {
                    FLog.i(
                        LOG_TAG,
                        "fetchTorsoFAssetsWithAvatar, avatar info has slot " +
                            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_SHOES + ", delete default torso feet.",
                    )
                    return false
                }
            }
        }
        return true
    }

    // id小于40000000000走正式环境路径，否则走开发环境路径
    private fun ugcUrl(ugcId: Long): String {
        // e.g. id 123 takes the Shipping/Game path and 40000000000 or more takes Dev/Game;
        // loadUgcFAssetInfo appends the texture path to the returned prefix.
        return "https://ugc.avatar-host.example" + if (ugcId < 40000000000L) "/Shipping/Game/" else "/Dev/Game/"
    }

    /**
     * Unpacks a package the channel already stored at fassetCachePath, so a later fetch of the
     * same URL finds an unpacked directory. It does nothing when the URL maps to no directory or
     * the directory already verifies. Otherwise it uses the temp-then-rename steps of
     * processDownloadSuccess, without waiters, md5 check or spans, and failures are only logged.
     */
    private fun unZipAndSaveFassetResourceIfNeed(info: ETagInfo) {
        val url = info.url
        val urlTemplate = FilamentFeatureUtil.getUrlTemplate()
        val fassetCachePath = info.fassetCachePath
        val unzipDirPath = unzipDirPathWithUrl(url, urlTemplate)
        if (unzipDirPath.isNullOrEmpty()) {
            FLog.e(LOG_TAG, "unZipAndSaveFassetResourceIfNeed failed. unzipDirPath empty.")
            return
        }
        if (FAssetChecker.verifyResourceExist(unzipDirPath, url, urlTemplate)) {
            return
        }
        FLog.i(LOG_TAG, "verifyResourceExist false, try save unzipFile.")
        val tempUnzipDirPath = unzipDirPath.substringBeforeLast(File.separator) + "/" +
            FilamentMD5Util.md5(url + Math.random())
        if (!FilamentZipUtil.unzip(fassetCachePath, tempUnzipDirPath)) {
            FLog.e(LOG_TAG, "unZipAndSaveFassetResourceIfNeed fail, isUnzipSuccess false.")
            return
        }
        val isRenameSuccess = if (isSplitShaderUrl(url, urlTemplate)) {
            renameSplitShader(url, tempUnzipDirPath, unzipDirPath)
        } else {
            renameResourceDir(url, tempUnzipDirPath, unzipDirPath)
        }
        if (!isRenameSuccess) {
            FLog.e(LOG_TAG, "unZipAndSaveFassetResourceIfNeed fail, isRenameSuccess false.")
        }
    }

    /**
     * Collects the shader, light, kawaii and LUT paths of the boot model and the pinch-face config
     * and AI body paths of the reload model into one flat object; a null value makes put remove
     * that key, so a missing AI body path is simply absent.
     */
    @Throws(JSONException::class)
    fun buildAvatarBaseItemsInfo(
        bootResource: BootResourceModel,
        avatarResource: ReloadAvatarResourceModel,
    ): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("shaderDir", bootResource.shaderDir)
        jsonObject.put("indirectLightPath", bootResource.indirectLightPath)
        jsonObject.put("pinchFaceConfigPath", avatarResource.pinchFaceConfigPath)
        jsonObject.put("kawaiiPath", bootResource.kawaiiPath)
        jsonObject.put("aiBodyRefPath", avatarResource.aiBodyRefPath)
        jsonObject.put("lutTexturePath", bootResource.lutTexturePath)
        return jsonObject
    }

    /**
     * Turns a reload model into the avatar reload JSON. glTF assets fill the slot-to-mesh map,
     * make-up assets the slot-to-texture map, and both kinds contribute item ids that become the
     * pinch-face goodIDs. The default eyelash, color info, pants length, shoe height, body type,
     * UGC map and flags are added, then buildReloadAvatarJSON nests the maps. The span ends only
     * on a normal return.
     */
    fun buildAvatarInfo(
        avatarResource: ReloadAvatarResourceModel,
        avatarInfo: JSONObject,
        needWearShoes: Boolean,
        onlyHeadSlot: Boolean,
        disableGlassMetal: Boolean,
        parent: ZPlanSpanContext?,
    ): JSONObject? {
        val span = ZPlanSpanFactory.startSpan("updateAvatarAssetsAndReloadAvatar", parent)
        val meshGltfPathMap = mutableMapOf<String, String>()
        val skeletonGltfPathList = mutableListOf<String>()
        val eyelashGltfPathMap = mutableMapOf<String, MakeUpConfig>()
        val updateMeshAssetsCallback = { slotId: String, gltfPath: String ->
            meshGltfPathMap[slotId] = gltfPath
        }
        val reloadEyelashAssetsCallback = { slotId: String, texturePath: String, jsonPath: String ->
            eyelashGltfPathMap[slotId] = MakeUpConfig(texturePath, jsonPath)
            skeletonGltfPathList.add(texturePath)
        }
        // Item ids of dress-up and make-up assets, in map order; passed to loadPinchFaceData as
        // goodIDs.
        val itemIdList = mutableListOf<Long>()
        avatarResource.slotAssetMap.forEach { mapEntry ->
            val slotId = mapEntry.key
            val fAsset = mapEntry.value
            var canSetAsset = true
            // 只保留头部slot
            if (onlyHeadSlot) {
                val slotIdLong = slotId.toLongOrNull()
                // Numeric keys must be head slots, e.g. a key equal to HAIR's id stays; the key
                // Feet is dropped, and any other non-numeric key is kept.
                canSetAsset = slotId != "Feet" && (slotIdLong == null || isHeadSlot(slotIdLong))
            }
            if (!canSetAsset) {
                return@forEach
            }

            // A glTF asset becomes a mesh entry; only the dress-up subclass also adds an item id.
            if (fAsset is ZPlanCommonGltfFAsset) {
                updateMeshAssetsCallback(slotId, fAsset.gltfFilePath)
                if (fAsset is ZPlanDressUpFAsset) {
                    itemIdList.add(fAsset.assetInfo.itemId)
                }
                return@forEach
            }

            // A make-up folder is searched for a ktx2 texture first and a png second; the json is
            // optional and becomes an empty string. The item id is recorded even when neither
            // texture is found.
            if (fAsset is ZPlanMakeUpFAsset) {
                val ktx2Path = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "ktx2")
                val pngPath = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "png")
                val jsonPath = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "json")
                when {
                    !ktx2Path.isNullOrEmpty() -> {
                        reloadEyelashAssetsCallback(slotId, ktx2Path, jsonPath ?: "")
                    }

                    !pngPath.isNullOrEmpty() -> {
                        reloadEyelashAssetsCallback(slotId, pngPath, jsonPath ?: "")
                    }

                    else -> {
                        FLog.e(
                            "FilamentNativeApp_AbsBusinessScene",
                            "cannot find ktx2/png/json file in dir: ${fAsset.dirPath}",
                        )
                    }
                }
                itemIdList.add(fAsset.assetInfo.itemId)
            }
        }
        // 默认睫毛
        val defaultEyelash = avatarResource.eyelashGltfFAsset
        // Added after the loop, so it is present even when onlyHeadSlot filtered every slot, and
        // it overwrites a slot entry under the same key.
        updateMeshAssetsCallback(defaultEyelash.assetInfo.slot, defaultEyelash.gltfFilePath)
        // color_info may be absent; an empty provider is then used instead.
        val colorInfo = loadAvatarColor(avatarInfo.optJSONObject("color_info"))
        val colorParameterProvider = if (colorInfo != null) {
            colorInfo
        } else {
            ColorInfoParameterProvider()
        }
        val jsonObject = JSONObject().apply {
            put("pantsLength", avatarResource.pantsLength)
            // Without shoes the shoe height is forced to 0.0 whatever the model holds.
            put("shoesHeight", if (needWearShoes) avatarResource.shoeHeight else 0.0)
            put("pinchFace", loadPinchFaceData(avatarResource, itemIdList))
            put("bodyTypeConfigPath", avatarResource.bodyTypePath)
            put("ugcResMap", loadUgcResData(avatarResource))
            put("disableGlassesMetallic", disableGlassMetal)
            put("useAssetLoad", FilamentFeatureUtil.useAssetLoad())
        }
        val result = buildReloadAvatarJSON(
            meshGltfPathMap,
            eyelashGltfPathMap,
            colorParameterProvider,
            jsonObject,
        )
        span?.endOk()
        return result
    }

    /**
     * Empties both caches; the logs before and after show their contents.
     */
    fun clearCache() {
        FLog.i(
            LOG_TAG,
            "before clearCache, bootResourceCache=$bootResourceCache, avatarResourceCache=$avatarResourceCache",
        )
        bootResourceCache.clear()
        avatarResourceCache.clear()
        FLog.i(
            LOG_TAG,
            "after clearCache, bootResourceCache=$bootResourceCache, avatarResourceCache=$avatarResourceCache",
        )
    }

    /**
     * Copies the avatar JSON and replaces its head data with the face struct's. Head slots are
     * removed from the avatar, make-up, color and face slot arrays. The five ControlPoint arrays
     * are appended to face_info as outline, eyebrow, eye, nose and lips entries, Colors go to
     * color_info, and each Makeup entry goes to both avatar_info and makeup_info. avatarPbJson is
     * left unchanged.
     */
    fun combineAvatarInfoWithFaceStr(avatarPbJson: JSONObject, faceStruct: JSONObject): JSONObject {
        // 深拷贝
        val combinedAvatarInfo = StringUtil.toJSONObject(avatarPbJson.toString())!!
        // Index order matters: 0 face, 1 eyebrows, 2 eyes, 3 nose, 4 mouth, matching the slot ids
        // passed below; without ControlPoint all five are null and no face points are merged.
        val controlPointJsonArray = faceStruct.optJSONObject("ControlPoint")?.run {
            arrayOf<JSONArray?>(
                optJSONArray("FacePoint"),
                optJSONArray("EyesBrowPoint"),
                optJSONArray("EyePoint"),
                optJSONArray("NosePoint"),
                optJSONArray("MouthPoint"),
            )
        } ?: arrayOfNulls<JSONArray>(5)
        val colorInfoJsonArray = faceStruct.optJSONArray("Colors")
        val makeupInfoJsonArray = faceStruct.optJSONArray("Makeup")

        val slotArrayJsonArray = combinedAvatarInfo.optJSONObject("avatar_info")
            ?.optJSONArray("slot_arr")
        val makeupArrayJsonArray = combinedAvatarInfo.optJSONObject("makeup_info")
            ?.optJSONArray("slot_arr")
        val colorJsonArray = combinedAvatarInfo.optJSONObject("color_info")
            ?.optJSONArray("slot_arr")
        val faceJsonArray = combinedAvatarInfo.optJSONObject("face_info")
            ?.optJSONArray("slot_arr")
        // slot_arr删除头部slot
        listOf(
            slotArrayJsonArray,
            makeupArrayJsonArray,
            colorJsonArray,
            faceJsonArray,
        ).forEach { slotArray ->
            slotArray?.run {
                // Walks backwards so that removing index i does not shift indices still to be
                // visited; entries that are not objects are left in place.
                for (i in length() - 1 downTo 0) {
                    val slot = optJSONObject(i)?.optLong("slot_id") ?: continue
                    if (isHeadSlot(slot)) {
                        remove(i)
                    }
                }
            }
        }
        // Appends a {slot_id, point_arr} entry; nothing is added when either the points or the
        // face array is missing, so an avatar without face_info gets no face points.
        val mergeToSlotArray = { pointArray: JSONArray?, slotId: Long, faceSlotArray: JSONArray? ->
            if (pointArray != null && faceSlotArray != null) {
                faceSlotArray.put(
                    JSONObject().apply {
                        put("slot_id", slotId)
                        put("point_arr", pointArray)
                    },
                )
            }
        }
        // 合并捏脸数据
        mergeToSlotArray(
            controlPointJsonArray[0],
            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_OUTLINE.value.toLong(),
            faceJsonArray,
        )
        mergeToSlotArray(
            controlPointJsonArray[1],
            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYEBROW.value.toLong(),
            faceJsonArray,
        )
        mergeToSlotArray(
            controlPointJsonArray[2],
            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYE.value.toLong(),
            faceJsonArray,
        )
        mergeToSlotArray(
            controlPointJsonArray[3],
            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_NOSE.value.toLong(),
            faceJsonArray,
        )
        mergeToSlotArray(
            controlPointJsonArray[4],
            AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_LIPS.value.toLong(),
            faceJsonArray,
        )

        // 合并肤色和妆容
        val mergeColorToSlotArray = { colors: JSONArray?, colorSlotArray: JSONArray? ->
            if (colors != null && colorSlotArray != null) {
                for (i in 0 until colors.length()) {
                    colors.optJSONObject(i)?.let { colorSlotArray.put(it) }
                }
            }
        }
        val mergeMakeupToSlotArray = { makeups: JSONArray?, avatarSlotArray: JSONArray?, makeupSlotArray: JSONArray? ->
            if (makeups != null) {
                for (i in 0 until makeups.length()) {
                    val makeup = makeups.optJSONObject(i) ?: continue
                    avatarSlotArray?.put(makeup)
                    makeupSlotArray?.put(makeup)
                }
            }
        }
        // Colors need an existing color_info slot array; make-up entries are added to whichever of
        // the avatar_info and makeup_info arrays exist.
        mergeColorToSlotArray(colorInfoJsonArray, colorJsonArray)
        mergeMakeupToSlotArray(
            makeupInfoJsonArray,
            slotArrayJsonArray,
            makeupArrayJsonArray,
        )
        return combinedAvatarInfo
    }

    /**
     * 下载AIGC API的资源包，保存到AIGCFolder中
     */
    suspend fun fetchAIGCResourceToFolder(
        parentSpan: ZPlanSpanContext,
        stargazeResBaseUrl: String,
        dressLogicID: Long,
        mmKitID: Long,
        template: FilamentUrlTemplate
    ): Resource {
        // Runs in order: first the package is fetched for its glTF, then the split shaders that
        // glTF names, each awaited before the next starts. A FetchFileException ends the span with
        // an error and is rethrown with a fixed message. The returned Resource is the package's,
        // and its network flag is recorded on the span.
        val span = ZPlanSpanFactory.startSpan("fetchAIGCResource", parentSpan)
        var aiModelModel = Resource()
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val deferred = scope.async {
                loadAIGCResource(span, stargazeResBaseUrl, template)
            }

            aiModelModel = deferred.await()

            val fetchAIGCShaderJob = scope.async {
                loadAIGCShader(span, aiModelModel, template)
            }
            fetchAIGCShaderJob.await()
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            throw e.copy(errorMessage = "fetch AIGCResource failed ❌")
        }
        span?.updateAttribute("downloadFromNet", aiModelModel.downloadFromNet.toString())
        span?.endOk()
        return aiModelModel
    }

    /** The AIGC package, by the glTF in it. */
    private suspend fun loadAIGCResource(span: ZPlanSpan?, url: String, template: FilamentUrlTemplate): Resource =
        fetchFileWithUrl(span?.context, url, extension = "gltf", template = template)

    /** The split shaders that the AIGC package's glTF names. */
    private suspend fun loadAIGCShader(span: ZPlanSpan?, resource: Resource, template: FilamentUrlTemplate) =
        fetchSplitShaderWithGltf(span?.context, resource.path, template)

    /**
     * 下载骨骼、表情资源包
     */
    suspend fun fetchAction(
        parentSpan: ZPlanSpanContext,
        gender: EnumUserGender,
        actionId: Int,
        template: FilamentUrlTemplate
    ): ZPlanAction {
        // Female and male pick their own face and body animation templates; any other gender
        // throws before anything is fetched.
        val span = ZPlanSpanFactory.startSpan("fetchAction", parentSpan)
        val (faceAnimResUrl, bodyAnimResUrl) = when (gender) {
            EnumUserGender.GENDER_FEMALE -> Pair(
                template.fFaceAnimResUrl, template.fBodyAnimResUrl
            )

            EnumUserGender.GENDER_MALE -> Pair(
                template.mFaceAnimResUrl, template.mBodyAnimResUrl
            )

            else -> {
                throw RuntimeException("fetchAction, gender is illegal")
            }
        }

        // {action_id} takes the id, e.g. 12 in a/{action_id}/face gives a/12/face.
        val faceAnimUrl = faceAnimResUrl.replace("{action_id}", actionId.toString(), false)
        val bodyAnimUrl = bodyAnimResUrl.replace("{action_id}", actionId.toString(), false)

        // Face and body downloads start together in a fresh IO scope and are awaited one after the
        // other; the action reports a network download when either part came from the network.
        val scope = CoroutineScope(Dispatchers.IO)
        val facePathDeferred =
            scope.async { fetchActionFacePath(span, faceAnimUrl, template) }
        val bodyPathDeferred =
            scope.async { fetchActionBodyPath(span, bodyAnimUrl, template) }
        val faceActionPair = facePathDeferred.await()
        val (faceAction, isFaceDownloadFromNet) = faceActionPair

        val bodyActionPair = bodyPathDeferred.await()
        val (bodyAction, isBodyDownloadFromNet) = bodyActionPair

        span?.updateAttribute("faceDownload", isFaceDownloadFromNet.toString())
        span?.updateAttribute("bodyDownload", isBodyDownloadFromNet.toString())
        span?.updateAttribute("downloadFromNet", (isFaceDownloadFromNet || isBodyDownloadFromNet).toString())
        span?.endOk()
        return ZPlanAction(
            faceAction, bodyAction, faceAnimUrl, bodyAnimUrl
        ).apply {
            downloadFromNet = if (isFaceDownloadFromNet || isBodyDownloadFromNet) {
                (true)
            } else {
                (false)
            }
        }
    }

    /**
     * 下载骨骼、表情资源包
     */
    suspend fun fetchActionWithPath(
        parentSpan: ZPlanSpanContext,
        gender: EnumUserGender,
        faceAction: String,
        bodyAction: String,
        template: FilamentUrlTemplate
    ): ZPlanAction {
        val span = ZPlanSpanFactory.startSpan("fetchActionWithPath", parentSpan)
        // One template serves both parts; {action_path} takes the face or the body path.
        val animTemplate = template.animPathUrl
        if (TextUtils.isEmpty(animTemplate)) {
            throw RuntimeException("fetchActionWithPath, animTemplate is empty")
        }
        val faceAnimUrl = animTemplate.replace("{action_path}", faceAction, false)
        val bodyAnimUrl = animTemplate.replace("{action_path}", bodyAction, false)

        val scope = CoroutineScope(Dispatchers.IO)

        // An empty face path skips the face download and gives an empty Resource. The face fetch
        // is awaited before the body fetch starts, so here the two run one after the other.
        val faceActionPair = if (TextUtils.isEmpty(faceAction)) {
            Resource()
        } else {
            val facePathDeferred = scope.async {
                fetchActionFacePath(span, faceAnimUrl, template)
            }
            facePathDeferred.await()
        }
        val (faceAction0, isFaceDownloadFromNet) = faceActionPair

        // The body is fetched even when bodyAction is empty.
        val bodyPathDeferred =
            scope.async { fetchActionBodyPath(span, bodyAnimUrl, template) }
        val bodyActionPair = bodyPathDeferred.await()
        val (bodyAction0, isBodyDownloadFromNet) = bodyActionPair

        span?.updateAttribute("faceDownload", isFaceDownloadFromNet.toString())
        span?.updateAttribute("bodyDownload", isBodyDownloadFromNet.toString())
        span?.updateAttribute("downloadFromNet", (isFaceDownloadFromNet || isBodyDownloadFromNet).toString())
        span?.endOk()
        return ZPlanAction(
            faceAction0, bodyAction0, faceAnimUrl, bodyAnimUrl
        ).apply {
            downloadFromNet = if (isFaceDownloadFromNet || isBodyDownloadFromNet) {
                (true)
            } else {
                (false)
            }
        }
    }

    /**
     * 下载虚拟形象资源
     */
    suspend fun fetchAvatarResource(
        parentSpan: ZPlanSpanContext,
        avatarData: JSONObject,
        template: FilamentUrlTemplate
    ): AvatarResourceModel {
        // Boot resources are fetched before the avatar's own resources, not in parallel, and both
        // go through their caches; the reload fetch uses the default isPinchFace of false.
        val loadBootResourceModel = fetchBootResource(parentSpan, template)

        val fetchReloadAvatarResourceModel =
            fetchReloadAvatarResource(parentSpan, avatarData, template)

        return AvatarResourceModel(
            loadBootResourceModel.shaderDir,
            loadBootResourceModel.indirectLightPath,
            fetchReloadAvatarResourceModel.slotAssetMap,
            fetchReloadAvatarResourceModel.pinchFaceConfigPath,
            fetchReloadAvatarResourceModel.pinchFaceData,
            fetchReloadAvatarResourceModel.eyelashGltfFAsset,
            fetchReloadAvatarResourceModel.gender,
            fetchReloadAvatarResourceModel.pantsLength,
            fetchReloadAvatarResourceModel.shoeHeight,
            loadBootResourceModel.kawaiiPath,
            fetchReloadAvatarResourceModel.bodyTypePath,
            fetchReloadAvatarResourceModel.aiBodyRefPath,
            fetchReloadAvatarResourceModel.ugcResData,
            loadBootResourceModel.lutTexturePath
        )
    }

    /**
     * Finds the body-type model named in makeup_info, downloads its package and returns the path
     * of <name>.txt inside it. A missing slot array, model name or template gives an empty
     * Resource. Any download failure, 404 or not, returns a path-less Resource marked as from the
     * network, so callers go on without a body type.
     */
    suspend fun fetchBodyTypeWithAvatar(
        context: ZPlanSpanContext?,
        avatar: JSONObject,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchBodyType", context)
        val bodyTypeSlotList = mutableListOf<JSONObject>()
        val makeUpSlotArray = avatar.optJSONObject("makeup_info")?.optJSONArray("slot_arr")
        if (makeUpSlotArray == null) {
            FLog.e(TAG, "fetchBodyTypeWithAvatar, makeUpSlotArray empty")
            span?.endError("makeUpSlotArray empty")
            return Resource()
        }
        concat(bodyTypeSlotList, makeUpSlotArray)
        var bodyTypeModel: String? = null
        // The last body slot wins; e.g. model a/b/Slim gives Slim, while a missing model gives an
        // empty string that the next check rejects.
        bodyTypeSlotList.forEach {
            if (isBodyTypeSlot(it.optLong("slot_id"))) {
                // the model name is the last segment of the model path
                bodyTypeModel = it.optJSONObject("item_data")?.optString("model")?.split("/")?.last()
            }
        }
        if (TextUtils.isEmpty(bodyTypeModel)) {
            FLog.e(TAG, "fetchBodyTypeWithAvatar, no bodyType model")
            span?.endError("no bodyType model")
            return Resource()
        }
        val bodyTypeName = bodyTypeModel!!
        val bodyTypeTemplate = template.bodyTypeUrl
        // {res_name} takes the model name; an empty template also leaves the URL empty, and both
        // are rejected.
        val url = bodyTypeTemplate.replace("{res_name}", bodyTypeName)
        if (TextUtils.isEmpty(bodyTypeTemplate) || TextUtils.isEmpty(url)) {
            FLog.e(TAG, "bodyTypeTemplate: $bodyTypeTemplate, url: $url")
            span?.endError("bodyTypeTemplate isEmpty or url isEmpty")
            return Resource()
        }
        try {
            val unzipDirPath = fetchZipFileWithUrl(span?.context, url, template)
            // The archive must hold a text file named after the model; without it the result keeps
            // the download flags but has no path.
            val bodyTypePath = "${unzipDirPath.path}/$bodyTypeName.txt"
            val result = File(bodyTypePath).exists()
            FLog.i(TAG, "fetchBodyTypeWithAvatar result=$result, bodyTypePath=$bodyTypePath")
            span?.updateAttribute("downloadFromNet", unzipDirPath.downloadFromNet.toString())
            return if (result) {
                span?.endOk()
                Resource(bodyTypePath, unzipDirPath.downloadFromNet, unzipDirPath.useCache)
            } else {
                span?.endError("fileExist false")
                Resource(downloadFromNet = unzipDirPath.downloadFromNet, useCache = unzipDirPath.useCache)
            }
        } catch (e: FetchFileException) {
            // A 404 ends the span with its own message and is not logged; every FetchFileException
            // still yields a path-less Resource instead of propagating.
            if (e.type == FetchFileException.Type.DOWNLOAD_FAIL && e.errorCode == 404) {
                span?.endError("404, ${e.errorMessage}")
                return Resource(downloadFromNet = true)
            } else {
                span?.endError("fetch url failed, ${e.errorMessage}")
                FLog.e(TAG, "fetchBodyTypeWithAvatar error, fetch url failed", e)
                return Resource(downloadFromNet = true)
            }
        }
    }

    /**
     * Caches the boot model under the template's string form when enableAvatarResourceCache is on.
     * A valid hit returns a copy flagged useCache, so the flag never lands on the cached entry. A
     * miss or an invalid entry trims the cache before a fresh fetch, whose result is then stored;
     * with caching off the empty key is never used.
     */
    suspend fun fetchBootResource(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): BootResourceModel {
        val useCache = FilamentFeatureUtil.enableAvatarResourceCache()
        val cacheKey = if (useCache) {
            template.toString()
        } else {
            ""
        }
        if (useCache) {
            val cache = bootResourceCache.getCache(cacheKey)
            // 缓存不为空时使用缓存
            if (cache != null) {
                // 检查缓存是否有效
                if (cache.isValid()) {
                    return cache.copy().apply { this.useCache = true }
                } else {
                    FLog.w(TAG, "fetchBootResource, cache inValid")
                }
            } else {
                // 缓存对象为空
                FLog.i(TAG, "not hit cache, bootResourceCache=$bootResourceCache")
            }
            bootResourceCache.trim()
        }
        val bootResourceModel = fetchBootResourceNotUseCache(context, template)
        FLog.i(TAG, "bootResourceModel=$bootResourceModel")
        if (useCache) {
            bootResourceCache.addCache(cacheKey, bootResourceModel)
        }
        return bootResourceModel
    }

    /**
     * Fetches the indirect light, kawaii config, LUT texture and shadow-plane shader side by side
     * and waits for all four. The shader directory is the shared split-shader directory resolved
     * from materialSplitUrl, not a download result. downloadFromNet is true if the light, kawaii
     * or LUT came from the network; the shadow plane does not count.
     */
    suspend fun fetchBootResourceNotUseCache(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): BootResourceModel {
        val span = ZPlanSpanFactory.startSpan("fetchBootResource", context)
        val scope = CoroutineScope(Dispatchers.Default)
        val indirectLightPathDeferred =
            scope.async { fetchBootIndirectLightPath(span, template) }
        val kawaiiPathDeferred = scope.async {
            fetchBootKawaiiPath(span, template)
        }
        val lutTexturePathDeferred = scope.async {
            fetchBootLutTexturePath(span, template)
        }
        val fetchShadowPlaneShader =
            scope.async { fetchBootShadowPlaneShader(span, template) }

        val indirectLightPath = indirectLightPathDeferred.await()
        val kawaiiPath = kawaiiPathDeferred.await()
        val lutTexturePath = lutTexturePathDeferred.await()
        fetchShadowPlaneShader.await()

        val unzipDirPath = unzipDirPathWithUrl(template.materialSplitUrl, template)
        val bootResourceModel = BootResourceModel(
            unzipDirPath,
            indirectLightPath.path,
            kawaiiPath.path,
            lutTexturePath.path
        )
        bootResourceModel.downloadFromNet = indirectLightPath.downloadFromNet ||
                kawaiiPath.downloadFromNet ||
                lutTexturePath.downloadFromNet
        span?.updateAttribute("downloadFromNet", bootResourceModel.downloadFromNet.toString())
        span?.endOk()
        return bootResourceModel
    }

    private val reportProxy: IFilamentReportProxy? = ProxyManager.get(IFilamentReportProxy::class.java)

    /**
     * Downloads the gender's eyelash glTF and wraps it as an asset keyed by the eyelash slot id,
     * paired with the network flag; a gender other than female or male throws.
     */
    internal suspend fun fetchEyelashGltfFAssetWithAvatar(
        context: ZPlanSpanContext?,
        avatar: JSONObject,
        template: FilamentUrlTemplate,
    ): Pair<ZPlanCommonGltfFAsset, Boolean> {
        val span = ZPlanSpanFactory.startSpan("fetchEyelashGltf", context)
        val spanContext = span?.context

        val slot = AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYELASH
        val gender = genderWithAvatar(avatar)
        val eyelashAddr = when (gender) {
            EnumUserGender.GENDER_FEMALE -> {
                template.fEyelashResUrl
            }
            EnumUserGender.GENDER_MALE -> {
                template.mEyelashResUrl
            }
            else -> {
                throw RuntimeException("gender is illegal")
            }
        }
        // The gltf extension picks the glTF out of the unpacked package; fetchFileWithUrl throws
        // if it is missing or empty.
        val (path, downloadFormNet) = fetchFileWithUrl(spanContext, eyelashAddr, extension = "gltf", template = template)
        val fAssetInfo = ZPlanFAssetInfo(slot.value.toString(), eyelashAddr)

        span?.updateAttribute("downloadFormNet", downloadFormNet.toString())
        span?.endOk()

        return ZPlanCommonGltfFAsset(fAssetInfo, path) to downloadFormNet
    }

    /**
     * Fetches the face glTF and checks the folder holding it; a passing check is reported and
     * returned. A failing one deletes the folder and downloads again. If the retry also fails, the
     * folder is deleted again and VERIFY_FAIL (301006) is thrown. Each outcome sends one
     * zplan_face_verification report, and a face that passed only on retry is flagged as
     * downloaded from the network.
     */
    private suspend fun fetchFace(
        context: ZPlanSpanContext?,
        avatar: JSONObject,
        template: FilamentUrlTemplate,
        loadCompressFaceBody: Boolean
    ): Pair<ZPlanCommonGltfFAsset, Boolean> {
        val gender = genderWithAvatar(avatar)
        val faceResUrl = getFaceUrl(gender, template, loadCompressFaceBody)
        val fAssetInfo = ZPlanFAssetInfo(TorsoSlot.FACE.key, faceResUrl)
        val (path, downloadFormNet) = fetchFileWithUrl(context, faceResUrl, extension = "gltf", template = template)
        val dirPath = path.dirname()
        val verify = FAssetChecker.verifyFace(dirPath, faceResUrl)
        // 校验
        if (FaceVerificationCode.toFaceVerificationCode(verify.code).isPassed()) {
            val reportMap = mapOf(
                "verify_result" to "success",
                "verify_msg" to verify.message,
                "verify_code" to verify.code.toString(),
                "from_download" to downloadFormNet.toString(),
                "url" to faceResUrl,
            )
            reportProxy?.reportToDT("zplan_face_verification", reportMap)
            return ZPlanCommonGltfFAsset(fAssetInfo, path) to downloadFormNet
        }
        // 删掉
        deleteDirWithUrl(faceResUrl, template)
        // 重试
        val (faceBodyRetryPath) = fetchFileWithUrl(context, faceResUrl, extension = "gltf", template = template)
        val faceDirPath = faceBodyRetryPath.dirname()
        val retryVerify = FAssetChecker.verifyFace(faceDirPath, faceResUrl)
        if (!FaceVerificationCode.toFaceVerificationCode(retryVerify.code).isPassed()) {
            deleteDirWithUrl(faceResUrl, template)
            val reportMap = mapOf(
                "verify_result" to "fail",
                "verify_msg" to verify.message,
                "verify_code" to verify.code.toString(),
                "from_download" to downloadFormNet.toString(),
                "retry_result" to "fail",
                "retry_msg" to retryVerify.message,
                "retry_code" to retryVerify.code.toString(),
                "url" to faceResUrl,
            )
            reportProxy?.reportToDT("zplan_face_verification", reportMap)
            throw FetchFileException(FetchFileException.Type.VERIFY_FAIL, 301006, "verify face fail. reason:${verify.message}", faceResUrl)
        }
        val reportMap = mapOf(
            "verify_result" to "fail",
            "verify_msg" to verify.message,
            "verify_code" to verify.code.toString(),
            "from_download" to downloadFormNet.toString(),
            "retry_result" to "success",
            "retry_msg" to retryVerify.message,
            "retry_code" to retryVerify.code.toString(),
            "url" to faceResUrl,
        )
        reportProxy?.reportToDT("zplan_face_verification", reportMap)
        return ZPlanCommonGltfFAsset(fAssetInfo, faceBodyRetryPath) to true
    }

    /** Deletes what [url] was unzipped to, so that the next fetch downloads it again. */
    private fun deleteDirWithUrl(url: String, template: FilamentUrlTemplate) {
        FilamentFileUtil.deleteDirSafely(unzipDirPathWithUrl(url, template))
    }

    /**
     * 下载脚部模型
     */
    private suspend fun fetchFeet(context: ZPlanSpanContext?, template: FilamentUrlTemplate): Pair<ZPlanCommonGltfFAsset, Boolean> {
        val slot = TorsoSlot.FEET
        val legTemplate =
            if (FilamentFeatureUtil.enableCompressTextureHead()) {
                FLog.i(
                    TAG,
                    "defaultTorsoV2 Enabled"
                )
                template.defaultTorsoUrlV2
            } else {
                template.defaultTorsoUrl
            }
        // Feet use one fixed file name in the torso template, V2 when compressed head textures are
        // enabled, and the same file for every gender.
        val legResUrl = legTemplate.replace("{filename}", "Feet/SK_CH_N_Feet")
        val fAssetInfo = ZPlanFAssetInfo(slot.key, legResUrl)
        val (path, downloadFormNet) = fetchFileWithUrl(context, legResUrl, extension = "gltf", template = template)
        return ZPlanCommonGltfFAsset(fAssetInfo, path) to downloadFormNet
    }

    /**
     * Returns the file with the given extension, and name if given, in the unpacked directory of
     * url. An empty file throws FILE_IS_EMPTY (201022). A missing file gets the directory deleted.
     * After a fresh network download, or with the retry switch off, that throws FILE_NOT_FOUND
     * (201002); otherwise the URL is fetched once more and searched again.
     */
    internal suspend fun fetchFileWithUrl(
        context: ZPlanSpanContext?,
        url: String,
        fileName: String? = null,
        extension: String,
        template: FilamentUrlTemplate,
        zipOption: Boolean = false,
        checkMd5: Boolean = false
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchFileWithUrl", context)

        span?.updateAttribute("url", url)
        val spanContext = span?.context

        val (path, downloadFromNet, resourceFlag) = fetchZipFileWithUrl(spanContext, url, template, zipOption, checkMd5)
        val filePath = FilamentFileUtil.filePathInDir(path, fileName, extension)
        if (filePath != null) {
            val fileSize = File(filePath).length()
            if (fileSize <= 0) {
                FLog.e(TAG, "fetchFileWithUrl fail. file is empty. filePath:${filePath}, url:$url")
                span?.endError("file is empty. filePath:${filePath}")
                throw FetchFileException(FetchFileException.Type.FILE_IS_EMPTY, 201022, "file is empty. filePath:${filePath}", url)
            }
            span?.endOk()
            // The third component of the zip fetch result is passed through unchanged.
            return Resource(filePath, downloadFromNet, resourceFlag)
        }
        FLog.i(TAG, "not found file. delete $path")
        FilamentFileUtil.deleteDirSafely(path)

        // 如果刚刚是真实走网络下载获取到的文件, 或者未开启重新下载, 那么就只能报错了
        if (downloadFromNet || !downloadAgainWhenFileNotFound) {
            span?.endError("found no $extension in dir: $path")
            throw FetchFileException(FetchFileException.Type.FILE_NOT_FOUND, 201002, "found no $extension in dir: $path ❌", url)
        }
        span?.updateAttribute("retry", true.toString())

        // The directory was deleted above, so this fetch cannot return the old contents; the
        // retried file is not size-checked.
        val (path2, downloadFromNet2, resourceFlag2) = fetchZipFileWithUrl(span?.context, url, template, zipOption, checkMd5)
        val filePath2 = FilamentFileUtil.filePathInDir(path2, fileName, extension)

        FLog.w(TAG, "fetchFileWithUrl download again for url:$url and extension:$extension, filePathAgain:$filePath2, downloadFromNet:$downloadFromNet2")
        if (filePath2 != null) {
            span?.endOk()
            return Resource(filePath2, downloadFromNet2, resourceFlag2)
        }

        FLog.i(TAG, "not found file after retry. delete $path")
        FilamentFileUtil.deleteDirSafely(path2)
        span?.endError("found no $extension in dir: $path")
        throw FetchFileException(FetchFileException.Type.FILE_NOT_FOUND, 201002, "found no $extension in dir: $path ❌", url)
    }

    /**
     * Fetches the ktx light file with md5 checking on; an empty path ends the span as an error but
     * is still returned.
     */
    suspend fun fetchIndirectLightToPath(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchIndirectLight", context)
        return fetchFileWithUrl(span?.context, template.lightResUrl, extension = "ktx", template = template, checkMd5 = true).also {
            span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
            if (it.path.isEmpty()) {
                span?.endError("path null")
            } else {
                span?.endOk()
            }
        }
    }

    // Kawaii 文件存 json 格式文件
    suspend fun fetchKawaiiPath(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): Resource {
        // The URL is the template's kawaiiConfig; failures are rethrown with a fixed message after
        // the span records them.
        val span = ZPlanSpanFactory.startSpan("fetchKawaii", context)
        val url = kawaiiUrl(template)
        return try {
            fetchFileWithUrl(span?.context, url, extension = "json", template = template).also {
                span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
                span?.endOk()
            }
        } catch (e: FetchFileException) {
            span?.endError("fetch Kawaii failed")
            throw e.copy(errorMessage = "fetch Kawaii failed ❌")
        }
    }

    /*
     * 获取光魔体参考姿态驱动文件的路径
     * 可能失败的 2 种情况：
     *    1. 后台没有配置 url，返回默认的 Resource
     *    2. 因网络原因下载失败，返回 valid 为 true 的 Resource
     * */
    suspend fun fetchLightAiBodyRefPath(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchLightAiBody", context)
        // json 中无 url 则不处理
        val lightAIBodyRefPoseUrl = template.lightAIBodyDriveRefPoseUrl
        if (TextUtils.isEmpty(lightAIBodyRefPoseUrl)) {
            span?.endError("url is null")
            return Resource()
        }
        val resource = try {
            fetchFileWithUrl(span?.context, lightAIBodyRefPoseUrl, extension = "json", template = template)
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            FLog.e(TAG, "fetchAiBodyRefPath exception", e)
            Resource(valid = true)
        }
        span?.updateAttribute("downloadFromNet", resource.downloadFromNet.toString())
        span?.endOk()
        return resource
    }

    /**
     * Fetches the LUT png; a FetchFileException is rethrown with a fixed message after the span
     * records the original one.
     */
    suspend fun fetchLutToFolder(context: ZPlanSpanContext?, template: FilamentUrlTemplate): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchLut", context)
        return try {
            fetchFileWithUrl(span?.context, template.lutResUrl, extension = "png", template = template).also {
                span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
                span?.endOk()
            }
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            throw e.copy(errorMessage = "fetch lut failed ❌")
        }
    }

    /**
     * Reads the pants length from additional_info as a number, e.g. "0.85" gives 0.85, preferring
     * a bottom slot over a suit slot. With no slots, no matching slot, no additional_info or text
     * that is not a number, it returns 0.0.
     */
    suspend fun fetchPantsLengthWithAvatar(
        avatarJson: JSONObject,
        context: ZPlanSpanContext?
    ): Double {
        val span = ZPlanSpanFactory.startSpan("fetchPantsLength", context)
        val slotArr = avatarJson.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
        if (slotArr == null || slotArr.length() <= 0) {
            span?.updateAttribute("hasSlot", false.toString())
            span?.endOk()
            return 0.0
        }
        val length = slotArr.length()
        var slotObj: JSONObject? = null
        // 优先取裤子 slot
        for (i in 0 until length) {
            val slot = slotArr.optJSONObject(i)
            if (
                slot?.optLong("slot_id") == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_BOTTOM.value
            ) {
                slotObj = slot
                break
            }
        }
        if (slotObj == null) {
            // 找不到裤子时，再找套装
            for (i in 0 until length) {
                val slot = slotArr.optJSONObject(i)
                if (
                    slot?.optLong("slot_id") == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_SUIT.value
                ) {
                    slotObj = slot
                    break
                }
            }
        }
        if (slotObj == null) {
            span?.endOk()
            return 0.0
        }
        val additionalInfo = slotObj.optJSONObject("item_data")?.optString("additional_info")
        if (additionalInfo.isNullOrEmpty()) {
            span?.updateAttribute("hasSlot", false.toString())
            span?.endOk()
            return 0.0
        }
        // finally ends the span on both the parsed and the fallback path.
        return try {
            additionalInfo.toDouble()
        } catch (e: NumberFormatException) {
            FLog.e(TAG, "fetchPantsLengthWithAvatar, additionalInfo to Double exception", e)
            0.0
        } finally {
            span?.endOk()
        }
    }

    /**
     * Fetches the pinch-face config json named by pinchFaceConfigUrl and records the network flag.
     */
    suspend fun fetchPinchFaceConfigJsonPath(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ) : Resource {
        val span = ZPlanSpanFactory.startSpan("fetchPinchFaceConfig", context)
        return fetchFileWithUrl(span?.context, template.pinchFaceConfigUrl, extension = "json", template = template).also {
            span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
            span?.endOk()
        }
    }

    /**
     * Caches reload models under the avatar JSON text, the template text and isPinchFace joined
     * with underscores, so any change to the avatar gives a new key. A valid hit returns a copy
     * flagged useCache. Otherwise the cache is trimmed, the model is fetched with isPinchFace
     * passed as preferNet, and stored.
     */
    suspend fun fetchReloadAvatarResource(
        context: ZPlanSpanContext,
        avatarJson: JSONObject,
        template: FilamentUrlTemplate,
        isPinchFace: Boolean = false
    ): ReloadAvatarResourceModel {
        val enableCache = FilamentFeatureUtil.enableAvatarResourceCache()
        var cacheKey = ""
        if(enableCache) {
            cacheKey = "$avatarJson" + "_" + template + "_" + isPinchFace
            val fromCache = avatarResourceCache.getCache(cacheKey)
            fromCache?.let { cache ->
                if (cache.isValid()) {
                    return cache.copy().apply {
                        useCache = true
                    }
                }else{
                    FLog.w(TAG, "fetchReloadAvatarResource, cache inValid")
                }
            } ?: run {
                FLog.i(TAG, "not hit cache, avatarResourceCache=$avatarResourceCache")
            }
            avatarResourceCache.trim()
        }
        // Only a fetch that returns normally is cached; an exception skips addCache.
        return fetchReloadAvatarResourceNotUseCache(context, avatarJson, template, isPinchFace).also {
            if(enableCache) avatarResourceCache.addCache(cacheKey, it)
        }
    }

    /**
     * 不使用缓存，并发获取avatar重载所需的各项资源，全部完成后组装为[ReloadAvatarResourceModel]
     */
    suspend fun fetchReloadAvatarResourceNotUseCache(
        context: ZPlanSpanContext?,
        avatarJson: JSONObject,
        template: FilamentUrlTemplate,
        preferNet: Boolean
    ): ReloadAvatarResourceModel {
        // span2 times all split-shader work: the texture packer, the shaders named by each slot
        // glTF and those named by the eyelash glTF.
        val span = ZPlanSpanFactory.startSpan("fetchReloadAvatarResource", context)
        val span2 = ZPlanSpanFactory.startSpan("fetchSplitShader", span?.context)
        // 并发获取各项资源，这里保存Deferred
        val scope = CoroutineScope(Dispatchers.IO)

        // Every task starts at once in a fresh IO scope; the awaits below only set the order in
        // which results are collected.
        val slotAssetMapDeferred = scope.async {
            fetchSlotAssetMapDeferred(span, avatarJson, template, preferNet)
        }
        val pinchFaceConfigPathDeferred = scope.async {
            fetchPinchFaceConfigPathDeferred(span, template)
        }
        val pinchFaceDataDeferred = scope.async {
            fetchPinchFaceDataDeferred(avatarJson, span)
        }
        val eyelashGltfFAssetDeferred = scope.async {
            fetchEyelashGltfFAssetDeferred(span, avatarJson, template)
        }
        // 这里可以直接拿到gender
        val gender = genderWithAvatar(avatarJson)
        // 下半身长度
        val pantsLengthDeferred = scope.async {
            fetchPantsLengthDeferred(avatarJson, span)
        }
        // 鞋子高度
        val shoeHeightDeferred = scope.async {
            fetchShoeHeightDeferred(avatarJson, span)
        }
        // 体型
        val bodyTypeParamPatchPathDeferred = scope.async {
            fetchReloadBodyTypePath(span, avatarJson, template)
        }
        // AI形象
        val aiBodyPathDeferred = scope.async {
            fetchReloadAiBodyRefPath(span, template)
        }
        // UGC资源
        val ugcResDataDeferred = scope.async {
            fetchUgcResDataDeferred(span, avatarJson, template)
        }
        val split = mutableListOf<Deferred<Unit>>()
        split.add(
            scope.async {
                fetchTexturePacker(span2, template)
            }
        )
        // The slot map is awaited first because its glTF paths decide which split shaders to
        // fetch; those jobs join the split list.
        val slotDeferred = slotAssetMapDeferred.await().apply {
            fetchSplitShaderWithSlotAssetMap(span2?.context, first, scope, template)
                .forEach {
                    split.add(it)
                }
        }
        val (pinchFaceConfigPath, pinchFaceConfigFromNet) = pinchFaceConfigPathDeferred.await()

        val eyelashAssetDeferred = eyelashGltfFAssetDeferred.await()

        // The eyelash shader job is added only when the eyelash asset has a glTF path.
        eyelashAssetDeferred.first.gltfFilePath?.let {
            split.add(
                scope.async {
                    fetchEyslashShaderJob(span2, eyelashAssetDeferred.first, template)
                }
            )
        }
        val (bodyTypePath, bodyTypePathFromNet) = bodyTypeParamPatchPathDeferred.await()

        val (aiBodyRefResultPath, aiBodyRefFromNet) = aiBodyPathDeferred.await()

        val ugcResData = ugcResDataDeferred.await()

        // Every shader job must finish before span2 ends and the model is built; awaitAll throws
        // the first failure among them.
        split.awaitAll()
        span2?.endOk()

        val pinchFaceData = pinchFaceDataDeferred.await()

        val pantsLength = pantsLengthDeferred.await()

        val shoeHeight = shoeHeightDeferred.await()

        // 如果aiBodyRef路径为空的话，则不使用aiBody数据
        val aiBodyRefPath = if (aiBodyRefResultPath.isEmpty()) null else aiBodyRefResultPath

        return ReloadAvatarResourceModel(
            slotAssetMap = slotDeferred.first,
            pinchFaceConfigPath = pinchFaceConfigPath,
            pinchFaceData = pinchFaceData,
            eyelashGltfFAsset = eyelashAssetDeferred.first,
            gender = gender,
            pantsLength = pantsLength,
            shoeHeight = shoeHeight,
            bodyTypePath,
            aiBodyRefPath,
            ugcResData.first
        ).apply {
            // downloadFromNet ORs six sources; pants length, shoe height and pinch-face data are
            // read from the JSON and do not count.
            downloadFromNet = slotDeferred.second || //
                                    pinchFaceConfigFromNet || //
                                    eyelashAssetDeferred.second || //
                                    bodyTypePathFromNet || //
                                    aiBodyRefFromNet || //
                                    ugcResData.second
            span?.updateAttribute("downloadFromNet", this.downloadFromNet.toString())
            span?.endOk()
        }
    }

    /**
     * Resolves url to an unpacked directory. A URL that maps to no directory fails with UNZIP_FAIL
     * (301005), and a directory that already verifies is returned at once. Otherwise the caller
     * joins taskMap: the first caller for the URL starts the download, later ones only wait, and
     * all are resumed by processDownloadSuccess or onAvatarDownloadFail.
     */
    suspend fun fetchZipFileWithUrl(
        zPlanSpanContext: ZPlanSpanContext?,
        url: String,
        urlTemplate: FilamentUrlTemplate,
        startSpanWhenDownload: Boolean = false,
        checkMd5: Boolean = false
    ): Resource {
        return suspendCoroutine { c ->
            val unzipDirPath = unzipDirPathWithUrl(url, urlTemplate)
            if (unzipDirPath == null) {
                c.resumeWithException(
                    FetchFileException(
                        FetchFileException.Type.UNZIP_FAIL,
                        301005,
                        "unzipDirPath is null",
                        url
                    )
                )
                return@suspendCoroutine
            }
            if (FAssetChecker.verifyResourceExist(unzipDirPath, url, urlTemplate)) {
                c.resume(Resource(unzipDirPath))
                return@suspendCoroutine
            }

            // The check and the insert happen under one lock, so two callers cannot both find the
            // URL absent and start two downloads.
            val isSameTaskInProgress = taskMapLock.withLock {
                return@withLock if (taskMap.containsKey(url)) {
                    taskMap[url]?.add(c)
                    true
                } else {
                    val list = mutableListOf<Continuation<Resource>>()
                    list.add(c)
                    taskMap[url] = list
                    false
                }
            }
            if (isSameTaskInProgress) {
                FLog.i(TAG, "downloading. url: $url")
                return@suspendCoroutine
            }

            val span = ZPlanSpanFactory.startSpan("download", zPlanSpanContext)
            span?.updateAttribute("url", url)
            FLog.i(TAG, "download start. url: $url")
            // The listener runs outside this coroutine; it resumes the continuation only through
            // taskMap, which also resumes every other caller that joined the same URL.
            downloader.download(
                url,
                object : ZPlanAvatarDownloadListener {
                    override fun onDownloadSuccess(filePath: String?, statusCode: Int) {
                        FLog.i(TAG, "download success. filePath: $filePath, url: $url")
                        span?.endOk()
                        // unzip, the optional md5 check and the rename resume every waiting caller
                        processDownloadSuccess(span?.context, url, unzipDirPath, checkMd5, filePath, statusCode, urlTemplate)
                    }

                    override fun onDownloadFail(errorCode: Int, errorMsg: String?) {
                        FLog.e(TAG, "download fail. errorCode: $errorCode, errorMsg: $errorMsg, url: $url")
                        span?.endError(errorMsg)
                        onAvatarDownloadFail(url, errorCode, errorMsg)
                    }
                }
            )
        }
    }

    /**
     * Fetches the shadow-plane material archive from the split-shader location, so it lands in the
     * shared split-shader directory; the returned path is not used.
     */
    internal suspend fun fetchShadowPlaneShader(
        zPlanSpanContext: ZPlanSpanContext?,
        urlTemplate: FilamentUrlTemplate
    ) {
        val span = ZPlanSpanFactory.startSpan("fetchShadowPlaneShaderSpan", zPlanSpanContext)
        val url = urlTemplate.materialSplitUrl.replace("{file_name}", filename("shadowPlane.filamat"))
        fetchZipFileWithUrl(span?.getContext(), url, urlTemplate)
        span?.endOk()
    }

    /**
     * Reads shoe_height from shoe slots in avatar_info; no slot array, no shoe slot or no
     * item_data gives 0.0.
     */
    internal suspend fun fetchShoeHeightWithAvatar(
        avatarInfo: JSONObject,
        zPlanSpanContext: ZPlanSpanContext?
    ): Double {
        val span = ZPlanSpanFactory.startSpan("fetchShoeHeight", zPlanSpanContext)
        val slotArr = avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
        if (slotArr == null || slotArr.length() <= 0) {
            span?.updateAttribute("hasSlot", false.toString())
            span?.endOk()
            return 0.0
        }

        var shoeHeight = 0.0
        for (i in 0 until slotArr.length()) {
            val slot = slotArr.optJSONObject(i) ?: continue
            val slotId = slot.optLong("slot_id")
            if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_SHOES.value) {
                val itemData = slot.optJSONObject("item_data") ?: continue
                // If several slots are shoe slots, the last one wins. A missing shoe_height gives
                // 0.0.
                shoeHeight = itemData.optDouble("shoe_height", 0.0)
                FLog.i(TAG, "fetchShoeHeightWithAvatar shoeHeight is $shoeHeight")
            }
        }
        span?.endOk()
        // The height is scaled by 0.01, e.g. a shoe_height of 350 returns 3.5.
        return shoeHeight * 0.01
    }

    /**
     * Starts one split-shader job per glTF asset in the caller's scope and returns them unawaited;
     * assets without a glTF path are skipped. The span ends once the jobs are launched, so it
     * measures only their dispatch.
     */
    internal suspend fun fetchSplitShaderWithSlotAssetMap(
        zPlanSpanContext: ZPlanSpanContext?,
        slotAssetMap: MutableMap<String, ZPlanFAsset>,
        coroutineScope: CoroutineScope,
        urlTemplate: FilamentUrlTemplate
    ): List<Deferred<Unit>> {
        val span = ZPlanSpanFactory.startSpan("fetchSplitShaderWithSlotAssetMap", zPlanSpanContext)
        val fetchShaderDefList = mutableListOf<Deferred<Unit>>()
        for (entry in slotAssetMap) {
            if (entry.value !is ZPlanCommonGltfFAsset) {
                continue
            }
            val gltfFilePath = (entry.value as ZPlanCommonGltfFAsset).gltfFilePath ?: continue
            val fetchShaderJob = coroutineScope.async {
                fetchSplitShaderWithGltf(zPlanSpanContext, gltfFilePath, urlTemplate)
            }
            fetchShaderDefList.add(fetchShaderJob)
        }
        span?.endOk()
        return fetchShaderDefList
    }

    /**
     * coroutineScope makes this return only after every child started by
     * fetchSplitShaderWithGltfInScope has finished; a failing child cancels the others and the
     * failure propagates.
     */
    suspend fun fetchSplitShaderWithGltf(
        zPlanSpanContext: ZPlanSpanContext?,
        gltf: String,
        urlTemplate: FilamentUrlTemplate
    ) {
        coroutineScope {
            fetchSplitShaderWithGltfInScope(zPlanSpanContext, gltf, urlTemplate)
        }
    }

    /**
     * Fetches texture_packer.json into the split-shader directory. Only a file that exists but is
     * empty fails, with FILE_IS_EMPTY (201022); a missing file is accepted.
     */
    internal suspend fun fetchTexturePacker(
        zPlanSpanContext: ZPlanSpanContext?,
        urlTemplate: FilamentUrlTemplate
    ) {
        val span = ZPlanSpanFactory.startSpan("fetchTexturePacker", zPlanSpanContext)
        val texturePackerJsonName = "texture_packer.json"
        val url = urlTemplate.materialSplitUrl.replace("{file_name}", filename(texturePackerJsonName))
        val texturePackerZipDir = fetchZipFileWithUrl(span?.getContext(), url, urlTemplate).path
        val path = FilamentFileUtil.pathAppend(texturePackerZipDir, texturePackerJsonName)
        val file = File(path)
        if (file.exists() && file.length() == 0L) {
            FLog.e(TAG, "fetchTexturePacker fail. file is empty. filePath:$path, url:$url")
            span?.endError("file is empty. filePath:$path, url:$url")
            throw FetchFileException(
                FetchFileException.Type.FILE_IS_EMPTY,
                201022,
                "file is empty. filePath:$path",
                url
            )
        }
        span?.endOk()
    }

    /**
     * Runs the UGC fetch inside coroutineScope, so all per-slot jobs finish, or fail together,
     * before it returns.
     */
    internal suspend fun fetchUgcResDataWithAvatar(
        zPlanSpanContext: ZPlanSpanContext?,
        avatarInfo: JSONObject,
        urlTemplate: FilamentUrlTemplate
    ): Pair<Map<String, ZPlanUgcFAsset>, Boolean> {
        return coroutineScope {
            return@coroutineScope fetchUgcResDataInScope(
                zPlanSpanContext,
                avatarInfo,
                urlTemplate
            )
        }
    }

    /**
     * Fetches the slots' UGC textures side by side; a texture kept on this device (isCache) is
     * unzipped from there. The flag tells whether any came from the network.
     */
    private suspend fun CoroutineScope.fetchUgcResDataInScope(
        zPlanSpanContext: ZPlanSpanContext?,
        avatarInfo: JSONObject,
        urlTemplate: FilamentUrlTemplate
    ): Pair<Map<String, ZPlanUgcFAsset>, Boolean> {
        // A cached texture is unpacked from its local file, whose path serves as both URL and
        // cache path in the ETagInfo; the resource path is empty when that URL maps to no
        // directory.
        val jobs = loadUgcFAssetInfo(avatarInfo).map { (slotId, info) ->
            async {
                val resource = if (info.isCache) {
                    unZipAndSaveFassetResourceIfNeed(ETagInfo(info.url, "", info.url))
                    Resource(unzipDirPathWithUrl(info.url, urlTemplate).orEmpty())
                } else {
                    fetchZipFileWithUrl(zPlanSpanContext, info.url, urlTemplate)
                }
                val jsonPath = FilamentFileUtil.filePathInDir(resource.path, null, "json")
                Triple(slotId, ZPlanUgcFAsset(info, resource.path, jsonPath), resource.downloadFromNet)
            }
        }.awaitAll()
        // Builds the slot-to-asset map; the flag is true if any slot came from the network.
        return jobs.associate { it.first to it.second } to jobs.any { it.third }
    }

    /**
     * Builds a background plane from extraData JSON. The texture path is rebuilt from the part of
     * path after Game/. The plane glTF and the texture package download side by side, and the
     * plane's split shaders are fetched. Any error, including a missing isDark or hideGroups key,
     * is logged and gives null, as does a null extraData or a plane package without a glTF.
     */
    suspend fun getBackdrop(
        extraData: String?,
        urlTemplate: FilamentUrlTemplate
    ): Backdrop? {
        extraData ?: return null
        try {
            val extraDataJsonObject = JSONObject(extraData)
            val idFullPath = extraDataJsonObject.optString("path") ?: return null
            // e.g. X/Game/Env/Sky/Name keeps Env/Sky/Name, whose folder part Env/Sky is joined
            // with textureName twice as Env/Sky/<textureName>/<textureName>; a path without Game/
            // is kept whole.
            val textureFullPath = idFullPath.substringAfter("Game/")
            val textureName = filename(idFullPath)
            val textureDirName = textureFullPath.substringBeforeLast('/')

            val texturePath = "$textureDirName/$textureName/$textureName"
            val imageUrl = urlTemplate.backgroundPlaneTextures.replace("{texture_path}", texturePath)
            val gltfUrl = urlTemplate.backgroundPlane
            FLog.i(TAG, "getBackdrop imageUrl=$imageUrl gltfUrl=$gltfUrl")
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            // A null span context: these downloads are not traced.
            val gltfFileDef = coroutineScope.async { fetchZipFileWithUrl(null, gltfUrl, urlTemplate) }
            val imageFileDef = coroutineScope.async { fetchZipFileWithUrl(null, imageUrl, urlTemplate) }

            // the plane's package is a folder: the glTF is the file in it
            val gltfFilePath = FilamentFileUtil.filePathInDir(gltfFileDef.await().path, null, "gltf") ?: return null
            // The shaders are fetched before the texture is awaited, so the texture download
            // overlaps the shader fetch.
            fetchSplitShaderWithGltf(zPlanSpanContext = null, gltfFilePath, urlTemplate)
            val imageFilePath = imageFileDef.await().path
            val isDark: Int = extraDataJsonObject.getInt("isDark")
            val hideDummy: Boolean = extraDataJsonObject.getBoolean("hideGroups")
            return Backdrop(gltfFilePath, imageFilePath, isDark, hideDummy)
        } catch (e: Throwable) {
            FLog.e(TAG, "parse json failed: ", e)
        }
        return null
    }

    /**
     * Uses the plain make-up and dress-up templates, without the V2 switch that constructAssetInfo
     * applies.
     */
    fun getUrlBySlotIdAndItemId(slotId: Long, itemId: Long, urlTemplate: FilamentUrlTemplate): String {
        return if (isMakeUpSlot(slotId)) {
            urlTemplate.makeupUrl.replace("{res_id}", itemId.toString())
        } else {
            urlTemplate.dressupUrl.replace("{res_id}", itemId.toString())
        }
    }

    /**
     * 获取体型名称
     */
    fun getBodyTypeName(avatarInfo: JSONObject): String? {
        // Same lookup as fetchBodyTypeWithAvatar: the last body slot in makeup_info names the
        // model and its last path segment is returned. Missing make-up slots give null, and a
        // missing model gives an empty string.
        val makeUpSlotArray = avatarInfo.optJSONObject("makeup_info")?.optJSONArray("slot_arr") ?: run {
            FLog.e(TAG, "getBodyTypeName, makeUpSlotArray empty")
            return null
        }
        val slotArr: MutableList<JSONObject> = mutableListOf()
        concat(slotArr, makeUpSlotArray)

        var bodyTypeName: String? = null
        for (slotItemInfo in slotArr) {
            val slotId = slotItemInfo.optLong("slot_id")
            if (isBodyTypeSlot(slotId)) {
                bodyTypeName = slotItemInfo.optJSONObject("item_data")?.optString("model")?.split("/")?.last()
            }
        }
        return bodyTypeName
    }

    /**
     * Takes an ETag record pushed by the channel once per URL: it stores the ETag if it changed
     * and unpacks the stored package if that is not yet done. The URL is marked seen before
     * processing, so a later record for it is ignored even if this one's unpack fails.
     */
    fun handleETagInfoFromChannel(eTagInfo: ETagInfo) {
        if (eTagInfo.url.isEmpty()) {
            FLog.e(TAG, "handleETagInfoFromChannel fail, eTagInfo.url empty.")
            return
        }
        try {
            if (eTagsFromChannel.contains(eTagInfo.url)) {
                return
            }
            eTagsFromChannel.add(eTagInfo.url)
        } catch (t: Throwable) {
            FLog.e(TAG, "handleETagInfoFromChannel fail.", t)
            return
        }

        saveETagAndFassetPathIfNeed(eTagInfo)
        unZipAndSaveFassetResourceIfNeed(eTagInfo)
    }

    fun isSplitShaderUrl(url: String, urlTemplate: FilamentUrlTemplate): Boolean {
        return url.startsWith(getSplitShaderUrlPrefix(urlTemplate))
    }

    /**
     * Builds a color provider from color_info slots keyed by slot id. Type 0 is a single color;
     * type 1 is a two-color gradient with progress; type 2 is an iris hue shift read from
     * gradient_type.progress. Other types are ignored. It returns null when the object or its
     * slot_arr is missing, and a missing color reads as 0.
     */
    fun loadAvatarColor(avatarInfo: JSONObject?): ColorInfoParameterProvider? {
        return avatarInfo?.optJSONArray("slot_arr")?.let { slotArr ->
            val length = slotArr.length()
            val colorData = ColorInfoParameterProvider()

            for (index in 0..<length) {
                val slot = slotArr.optJSONObject(index) ?: continue
                val type = slot.optInt("color_type")
                // The slot id becomes a string key, e.g. 7 gives "7".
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
                        slot.optJSONObject("gradient_type")?.let { jsonObj ->
                            val progress = jsonObj.optDouble("progress")
                            colorData.putIrisHueShift(progress)
                        }
                    }
                }
            }
            // Non-local return from the let lambda: loadAvatarColor itself returns the filled
            // provider here.
            return colorData
        }
    }

    /**
     * Flattens every control point of every face slot into one list, scaling x_per by 0.01 for its
     * control_index, e.g. 50 becomes 0.5; slots without control points are skipped.
     */
    internal suspend fun loadPinchFaceDataWithAvatar(
        avatarInfo: JSONObject,
        parentTraceSpan: ZPlanSpanContext?
    ): List<ZPlanPinchFaceModel> {
        val span = ZPlanSpanFactory.startSpan("loadPinchFaceData", parentTraceSpan)
        return mutableListOf<ZPlanPinchFaceModel>().also { ret ->
            val slotArr: JSONArray? =
                avatarInfo.optJSONObject("face_info")?.optJSONArray("slot_arr")
            if (slotArr == null || slotArr.length() <= 0) {
                span?.updateAttribute("hasSlot", false.toString())
                span?.endOk()
                return ret
            }

            for (i in 0..<slotArr.length()) {
                // Entries that are not objects are skipped at both levels.
                val niceSlot = slotArr.opt(i) as? JSONObject ?: continue
                val controlPoints = niceSlot.optJSONArray("control_points")
                if (controlPoints == null || controlPoints.length() <= 0) {
                    continue
                }
                for (j in 0..<controlPoints.length()) {
                    val ctrlPoint = controlPoints[j] as? JSONObject ?: continue
                    val controlIndex = ctrlPoint.optLong("control_index")
                    val value = ctrlPoint.optDouble("x_per") * 0.01
                    ret.add(ZPlanPinchFaceModel(controlIndex, value))
                }
            }
            span?.endOk()
        }
    }

    /**
     * Collects one UGC asset info per slot with a non-zero ugc_id. A non-empty
     * local_ugc_texture_path marks the texture as cached and is used as the URL. Otherwise the URL
     * is the id's prefix, then ugc_texture_path with Texture replaced by Filement, then .zip; e.g.
     * A/Texture/b becomes <prefix>A/Filement/b.zip. The work is synchronous and resumes the
     * continuation before returning.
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
                // A slot without custom_data is skipped; a missing ugc_id reads as 0 and is
                // skipped on the next line.
                val ugcId = slot.optJSONObject("custom_data")?.optLong("ugc_id") ?: continue
                if (ugcId == 0L) continue
                val itemData = slot.optJSONObject("item_data") ?: continue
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
                // Keyed by the slot id text; a later slot with the same id replaces an earlier
                // one.
                ret[slotId.toString()] = ugcFassetInfo
            }
            continuation.resume(ret)
        }

    /**
     * Maps each worn slot to an FAsset, decides whether the assets use the dynamic layer and
     * reports whether plugin2 stayed on. Slots from avatar_info and makeup_info are merged. Empty
     * items are skipped except the lower body, which gets the gender's empty-pants asset. Slots
     * listed in zplan_lite_slot_mask are skipped too.
     */
    internal suspend fun slotFAssetMapWithAvatar(
        parentTraceSpan: ZPlanSpanContext?,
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

            // do-while(false) with a labelled break is an early exit: any break leaves dynamicLoad
            // at true, so a deform level of 1 or 2, a missing toggle or a missing tag list all
            // keep the dynamic layer on. Only when every value is present does it become the
            // toggle value AND whether the tag list holds the template gender's character.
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
                dynamicLoad = dynamicLoadCfgValue && tagSet.contains(template.gender.fAssetGender.char)
            } while (false)

            if (span != null) {
                span.updateAttribute("dynamicLoad", dynamicLoad.toString())
            }
            val slots = mutableListOf<JSONObject>()

            avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")?.let { slotArr ->
                slots.concat(slotArr)
            }
            avatarInfo.optJSONObject("makeup_info")?.optJSONArray("slot_arr")?.let { makeupInfo ->
                slots.concat(makeupInfo)
            }

            for (slot in slots) {
                // Lets cancellation of the surrounding scope stop the loop between slots.
                ensureActive()

                val itemId = slot.optLong("item_id")
                val slotId = slot.optLong("slot_id")

                if (itemId == 0L) {
                    // An item id of 0 means nothing is worn; only the lower body still gets an
                    // asset, the gender's empty pants.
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

                // The mask is read again for every slot; when the toggle gives an empty value, the
                // fallback list of 110 and 116 is used.
                val proxy = ProxyManager.get(IFilamentToggleProxy::class.java)
                val slotMask = proxy?.jsonValue("zplan_lite_slot_mask")
                if (TextUtils.isEmpty(slotMask)) {
                    FLog.e(TAG, "slotMask is empty")
                }
                val jsonObj =
                    (if (TextUtils.isEmpty(slotMask)) "{\"slot_id\": [110, 116]}" else slotMask)?.let {
                        StringUtil.toJSONObject(it)
                    }
                val jsonArr = jsonObj?.optJSONArray("slot_id")
                var slotIdInSlotArray = false
                // A missing or unparsable mask array matches no slot.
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
                // that slot, the rest of the loop and the returned flag. Under plugin2, only
                // headdress, hair and face slots are handed to the handlers here.
                if (usePlugin2 && template.gender == Gender.MALE) {
                    usePlugin2 = false
                }
                if (usePlugin2) {
                    if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HEADDRESS.value) {
                        handlePlugin2Headdress(slotFAssetMap, template, slot)
                    } else if (slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value
                        || slotId == AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_FACE.value
                    ) {
                        handlePlugin2Hair(slotFAssetMap, template, slot, span, avatarInfo)
                    }

                    // The resolved URL is reported only for slots a plugin2 handler filled.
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

    /** Under plugin2, the headdress slot shows its own item. */
    private fun handlePlugin2Headdress(slotFAssetMap: MutableMap<String, ZPlanFAsset>, template: FilamentUrlTemplate, slot: JSONObject) {
        val slotId = slot.optLong("slot_id")
        val itemId = slot.optLong("item_id")
        slotFAssetMap[slotId.toString()] =
            ZPlanFAsset(gender = template.gender, slotId = slotId, url = constructAssetInfo(slotId, itemId, template).url, itemId = itemId)
    }

    /** Under plugin2, the hair and face slots show the item that their additional info names, else their own. */
    private fun handlePlugin2Hair(
        slotFAssetMap: MutableMap<String, ZPlanFAsset>,
        template: FilamentUrlTemplate,
        slot: JSONObject,
        span: ZPlanSpan?,
        avatarInfo: JSONObject,
    ) {
        val slotId = slot.optLong("slot_id")
        val hairInfo = getUpdateHairInfo(avatarInfo, null, slot)
        // An id from the slot's additional_info wins over item_id, and the chosen id is recorded
        // on the span per slot.
        val itemId = hairInfo.itemId ?: slot.optLong("item_id")
        span?.updateAttribute("plugin2Item$slotId", itemId.toString())
        slotFAssetMap[slotId.toString()] =
            ZPlanFAsset(gender = template.gender, slotId = slotId, url = constructAssetInfo(slotId, itemId, template).url, itemId = itemId)
    }

    /**
     * Maps every unmasked slot id from avatar_info and makeup_info to its asset info, empty items
     * included, then may replace the hair entry. When a hat slot and a hair slot are both present
     * and the hair's additional_info names an id, hair points at that item instead. The work is
     * synchronous and resumes before returning.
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
            // The last slot of each of these kinds is the one remembered.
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
        val updateHairInfo = getUpdateHairInfo(hat, headdress, hair)
        if (updateHairInfo.needUpdate) {
            val slotId = AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_HAIR.value
            // itemId is non-null here, because getUpdateHairInfo sets needUpdate only together
            // with an id.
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
            // Hashing the prefix sends every split-shader URL to one shared directory, which is
            // why renameSplitShader merges files instead of replacing the folder.
            val urlMD5 = (if (url.startsWith(splitUrlPrefix)) FilamentMD5Util.md5(splitUrlPrefix) else FilamentMD5Util.md5(url))
            if (urlMD5.isEmpty()) {
                FLog.i(TAG, "urlMD5 is empty")
                return null
            }
            val dirName1 = urlMD5.substring(0, 2)
            val dirName2 = urlMD5.substring(2)
            FilamentFileUtil.pathAppend(cachePath, "$dirName1/$dirName2")
        }
    }
}
