package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.BootResourceModel
import com.tencent.filament.zplan.avatar.model.ColorInfoParameterProvider
import com.tencent.filament.zplan.avatar.model.MakeUpConfig
import com.tencent.filament.zplan.avatar.model.ReloadAvatarResourceModel
import com.tencent.filament.zplan.avatar.model.ZPlanCommonGltfFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanDressUpFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanMakeUpFAsset
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplan.engine.js.FilamentMD5Util
import com.tencent.filament.zplan.engine.js.FilamentZipUtil
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.filament.zplanservice.verify.FilamentVerificationHelper
import com.tencent.zplan.common.utils.StringUtil
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ZPlanAvatarResourceHelper {
    private const val LOG_TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    private val avatarResourceCache = AvatarResourceCache<ReloadAvatarResourceModel>()
    private val bootResourceCache = AvatarResourceCache<BootResourceModel>()

    internal val downloader: ZPlanAvatarDownloader

    internal fun processDownloadSuccess(
        spanContext: ZPlanSpanContext?,
        url: String,
        unzipDirPath: String,
        needVerifyMd5: Boolean,
        filePath: String?,
        statusCode: Int,
        urlTemplate: FilamentUrlTemplate?,
    ) {
        // 304 is accepted along with 200, since the file at filePath is then the still-valid
        // cached copy.
        if (statusCode != 200 && statusCode != 304) {
            FLog.e(LOG_TAG, "download fail. statusCode: $statusCode, url: $url")
            // The HTTP status doubles as the error code; the 3010xx codes below mark which local
            // step failed.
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
        // The temp directory sits beside the target under the same parent, so the later rename
        // stays on one filesystem; e.g. "/res/a/pkg" unzips first into "/res/a/<md5>".
        val tempUnzipDirPath = unzipDirPath.substringBeforeLast(File.separator) + "/" + randomDirName
        val unzipSpan = ZPlanSpanFactory.startSpan("unzip", spanContext)
        if (!FilamentZipUtil.unzip(filePath, tempUnzipDirPath)) {
            FLog.e(LOG_TAG, "unzip fail. url: $url")
            unzipSpan?.endError("unzip fail")
            onAvatarDownloadFail(url, 301002, "unzip fail")
            return
        }
        unzipSpan?.endOk()
        if (needVerifyMd5 && !FAssetChecker.passMd5Verify(tempUnzipDirPath)) {
            FLog.e(LOG_TAG, "verify md5 fail. url: $url")
            FilamentFileUtil.deleteDirSafely(tempUnzipDirPath)
            onAvatarDownloadFail(url, 301003, "verify md5 fail")
            return
        }
        if (FilamentFeatureUtil.fetchFilamentResourceCheckConfig().enableGenerate) {
            // Generated inside the temp directory, so the verification file moves together with
            // the resources.
            FilamentVerificationHelper.generateVerifyFile(tempUnzipDirPath, url.filename())
        }
        val renameSpan = ZPlanSpanFactory.startSpan("rename", spanContext)
        // Split shader archives are merged file by file into a shared directory; all other
        // archives replace the whole directory.
        val isRenameSuccess = if (isSplitShaderUrl(url, urlTemplate)) {
            renameSplitShader(url, tempUnzipDirPath, unzipDirPath)
        } else {
            renameResourceDir(url, tempUnzipDirPath, unzipDirPath)
        }
        if (!isRenameSuccess) {
            FLog.e(LOG_TAG, "rename fail. url: $url")
            renameSpan?.endError("rename fail")
            onAvatarDownloadFail(url, 301004, "rename fail")
            return
        }
        renameSpan?.endOk()
        FLog.i(LOG_TAG, "fetchZipFile success. url: $url")
        // Reached only after unzip, optional md5 check and rename all succeed.
        onAvatarDownloadSuccess(url, unzipDirPath, true)
    }

    private fun renameResourceDir(url: String, srcDirPath: String, dstDirPath: String): Boolean {
        val srcDir = File(srcDirPath)
        val dstDir = File(dstDirPath)
        val renameResult = srcDir.renameTo(dstDir)
        // Success is judged by whether the destination exists, not by the renameTo result, so a
        // destination that already existed (for example, left by another finished download of the
        // same url) also counts as success.
        if (!dstDir.exists()) {
            FLog.e(LOG_TAG, "renameDir fail. result: $renameResult, url: $url")
            return false
        }
        return true
    }

    /**
     * Unlike renameResourceDir, this merges the archive's top-level entries into the destination,
     * which may already hold files from other split shader archives.
     */
    private fun renameSplitShader(url: String, srcDirPath: String, dstDirPath: String): Boolean {
        // list() returns null when the path is not a readable directory; an empty temp directory
        // still yields true after the destination is created.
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

    private fun saveETagAndFassetPathIfNeed(info: ETagInfo) {
        downloader.getEtagMessage(info.url) { savedETag ->
            if (savedETag != info.eTag) {
                downloader.saveEtagMessage(info)
            }
        }
    }

    /**
     * Returns false as soon as any slot is the shoes slot; a missing avatar_info or slot_arr means
     * true.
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
        return "https://ugc.avatar-host.example" + if (ugcId < 40000000000L) "/Shipping/Game/" else "/Dev/Game/"
    }

    /**
     * Rebuilds the unzipped resource from the cached archive only when the resource check fails;
     * unlike processDownloadSuccess it reports nothing on failure.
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
        val itemIdList = mutableListOf<Long>()
        avatarResource.slotAssetMap.forEach { mapEntry ->
            val slotId = mapEntry.key
            val fAsset = mapEntry.value
            var canSetAsset = true
            // 只保留头部slot
            if (onlyHeadSlot) {
                val slotIdLong = slotId.toLongOrNull()
                // "Feet" is always dropped here, other non-numeric keys are kept, and numeric keys
                // are kept only for head slots.
                canSetAsset = slotId != "Feet" && (slotIdLong == null || isHeadSlot(slotIdLong))
            }
            if (!canSetAsset) {
                return@forEach
            }

            if (fAsset is ZPlanCommonGltfFAsset) {
                updateMeshAssetsCallback(slotId, fAsset.gltfFilePath)
                // The dress-up check sits inside the glTF branch, so a dress-up asset contributes
                // both its mesh and its item id.
                if (fAsset is ZPlanDressUpFAsset) {
                    itemIdList.add(fAsset.assetInfo.itemId)
                }
                return@forEach
            }

            if (fAsset is ZPlanMakeUpFAsset) {
                val ktx2Path = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "ktx2")
                val pngPath = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "png")
                val jsonPath = FilamentFileUtil.filePathInDir(fAsset.dirPath, null, "json")
                // ktx2 wins over png when both exist; a missing json becomes an empty string.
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
                // The item id is recorded even when no texture was found.
                itemIdList.add(fAsset.assetInfo.itemId)
            }
        }
        // 默认睫毛
        val defaultEyelash = avatarResource.eyelashGltfFAsset
        // Added after the loop and regardless of onlyHeadSlot, so it replaces any mesh already
        // mapped under the same slot key.
        updateMeshAssetsCallback(defaultEyelash.assetInfo.slot, defaultEyelash.gltfFilePath)
        val colorInfo = loadAvatarColor(avatarInfo.optJSONObject("color_info"))
        val colorParameterProvider = if (colorInfo != null) {
            colorInfo
        } else {
            ColorInfoParameterProvider()
        }
        val jsonObject = JSONObject().apply {
            put("pantsLength", avatarResource.pantsLength)
            // Without shoes the height offset is forced to 0.0 instead of the asset's value.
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

    fun clearCache() {
        FLog.i(
            LOG_TAG,
            "before clearCache, bootResourceCache=$bootResourceCache, avatarResourceCache=$avatarResourceCache",
        )
        // Both caches are emptied together, so boot and avatar resources are reloaded together
        // afterwards.
        bootResourceCache.clear()
        avatarResourceCache.clear()
        FLog.i(
            LOG_TAG,
            "after clearCache, bootResourceCache=$bootResourceCache, avatarResourceCache=$avatarResourceCache",
        )
    }

    fun combineAvatarInfoWithFaceStr(avatarPbJson: JSONObject, faceStruct: JSONObject): JSONObject {
        // 深拷贝
        val combinedAvatarInfo = StringUtil.toJSONObject(avatarPbJson.toString())!!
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
                for (i in length() - 1 downTo 0) {
                    // Walking from the end keeps indices valid, because remove(i) shifts every
                    // later element down by one.
                    val slot = optJSONObject(i)?.optLong("slot_id") ?: continue
                    if (isHeadSlot(slot)) {
                        remove(i)
                    }
                }
            }
        }
        // Points are only appended when face_info.slot_arr exists; a missing face_info drops the
        // pinch-face data silently.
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
                    // The same JSONObject instance goes into both arrays, so a later change to one
                    // entry shows up in both.
                    avatarSlotArray?.put(makeup)
                    makeupSlotArray?.put(makeup)
                }
            }
        }
        mergeColorToSlotArray(colorInfoJsonArray, colorJsonArray)
        mergeMakeupToSlotArray(
            makeupInfoJsonArray,
            slotArrayJsonArray,
            makeupArrayJsonArray,
        )
        return combinedAvatarInfo
    }

}
