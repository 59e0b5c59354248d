package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplan.avatar.model.TorsoSlot
import com.tencent.filament.zplan.avatar.model.ZPlanCommonGltfFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanFAssetInfo
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentReportProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.dirname
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory

import java.io.File

import org.json.JSONObject

object ZPlanAvatarResourceHelper {
    // 日志TAG
    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    /**
     * May be null. Every report is then skipped silently, while verification results are still
     * applied.
     */
    private val reportProxy: IFilamentReportProxy? = ProxyManager.get(IFilamentReportProxy::class.java)

    // 下载到的文件中找不到目标文件时, 是否删除后重新下载
    private val downloadAgainWhenFileNotFound = false

    private suspend fun fetchEyelashGltfFAssetWithAvatar(
        context: ZPlanSpanContext?,
        avatar: JSONObject,
        template: FilamentUrlTemplate,
    ): Pair<ZPlanCommonGltfFAsset, Boolean> {
        val span = ZPlanSpanFactory.startSpan("fetchEyelashGltf", context)
        val spanContext = span?.context

        val slot = AvatarSlot.cfgpb_AvatarSlot_EN_SLOT_EYELASH
        val gender = genderWithAvatar(avatar)
        // Only female and male have an eyelash url. Any other gender throws a plain
        // RuntimeException, not a FetchFileException.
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
        // Resource is destructured here, and only the path and the from-network flag are used.
        val (path, downloadFormNet) = fetchFileWithUrl(spanContext, eyelashAddr, extension = "gltf", template = template)
        // The asset key is the slot's numeric value as a string, whereas torso parts use TorsoSlot
        // keys.
        val fAssetInfo = ZPlanFAssetInfo(slot.value.toString(), eyelashAddr)

        span?.updateAttribute("downloadFormNet", downloadFormNet.toString())
        span?.endOk()

        return ZPlanCommonGltfFAsset(fAssetInfo, path) to downloadFormNet
    }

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
        // The check runs on the directory holding the gltf, not on the gltf file alone.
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
            // Removes the files that failed twice, so a later load does not pick them up from
            // cache.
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
        // Always reports true, because the cached directory was deleted before the retry fetch.
        return ZPlanCommonGltfFAsset(fAssetInfo, faceBodyRetryPath) to true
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
        // For example, a template ending in "{filename}.gltf" gives a url ending in
        // "Feet/SK_CH_N_Feet.gltf".
        val legResUrl = legTemplate.replace("{filename}", "Feet/SK_CH_N_Feet")
        val fAssetInfo = ZPlanFAssetInfo(slot.key, legResUrl)
        val (path, downloadFormNet) = fetchFileWithUrl(context, legResUrl, extension = "gltf", template = template)
        return ZPlanCommonGltfFAsset(fAssetInfo, path) to downloadFormNet
    }

    /**
     * Returns the path of the first file with the given extension, or with fileName if given,
     * inside the fetched directory. Throws FetchFileException when the file is empty or not found.
     */
    internal suspend fun fetchFileWithUrl(
        context: ZPlanSpanContext?,
        url: String,
        fileName: String? = null,
        extension: String,
        template: FilamentUrlTemplate,
        zipOption: Boolean = false
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchFileWithUrl", context)

        span?.updateAttribute("url", url)
        val spanContext = span?.context

        val (path, downloadFromNet, resourceFlag) = fetchZipFileWithUrl(spanContext, url, template, zipOption)
        val filePath = FilamentFileUtil.filePathInDir(path, fileName, extension)
        if (filePath != null) {
            val fileSize = File(filePath).length()
            // A zero-length file counts as a failure with code 201022. Unlike a missing file, it
            // is never retried and its directory is not deleted here.
            if (fileSize <= 0) {
                FLog.e(TAG, "fetchFileWithUrl fail. file is empty. filePath:${filePath}, url:$url")
                span?.endError("file is empty. filePath:${filePath}")
                throw FetchFileException(FetchFileException.Type.FILE_IS_EMPTY, 201022, "file is empty. filePath:${filePath}", url)
            }
            span?.endOk()
            return Resource(filePath, downloadFromNet, resourceFlag)
        }
        FLog.i(TAG, "not found file. delete $path")
        // The directory is deleted before throwing or retrying, so the next fetch of this url does
        // not reuse the same incomplete cache.
        FilamentFileUtil.deleteDirSafely(path)

        // 如果刚刚是真实走网络下载获取到的文件, 或者未开启重新下载, 那么就只能报错了
        if (downloadFromNet || !downloadAgainWhenFileNotFound) {
            span?.endError("found no $extension in dir: $path")
            throw FetchFileException(FetchFileException.Type.FILE_NOT_FOUND, 201002, "found no $extension in dir: $path ❌", url)
        }
        span?.updateAttribute("retry", true.toString())

        val (path2, downloadFromNet2, resourceFlag2) = fetchZipFileWithUrl(span?.context, url, template, zipOption)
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

}
