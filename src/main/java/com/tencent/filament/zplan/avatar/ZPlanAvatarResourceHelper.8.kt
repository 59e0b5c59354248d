package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplan.avatar.model.ZPlanCommonGltfFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanFAsset
import com.tencent.filament.zplan.avatar.model.ZPlanUgcFAsset
import com.tencent.filament.zplan.bgplane.Backdrop
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

object ZPlanAvatarResourceHelper {

    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    // Waiting continuations per url, so that one download serves all callers of the same url
    private val taskMap = mutableMapOf<String, MutableList<Continuation<Resource>>>()

    private val taskMapLock = ReentrantLock()

    /**
     * This is a single shared downloader for the object, and every fetchZipFileWithUrl download
     * goes through it.
     */
    internal val downloader: ZPlanAvatarDownloader = ZPlanAvatarDownloaderImpl()

    suspend fun fetchZipFileWithUrl(
        zPlanSpanContext: ZPlanSpanContext?,
        url: String,
        urlTemplate: FilamentUrlTemplate,
        startSpanWhenDownload: Boolean = false
    ): Resource {
        // Each caller's continuation is either resumed here or stored in taskMap and resumed later
        // from the download listener.
        return suspendCoroutine { c ->
            val unzipDirPath = unzipDirPathWithUrl(url, urlTemplate)
            // A url with no unzip directory fails at once with code 301005, before any entry is
            // added to taskMap.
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
            // If the resource is already extracted, the caller resumes at once without joining or
            // starting a download.
            if (FAssetChecker.verifyResourceExist(unzipDirPath, url, urlTemplate)) {
                c.resume(Resource(unzipDirPath))
                return@suspendCoroutine
            }

            // The check and the insert share one lock so that exactly one caller per url creates
            // the list and starts the download. Later callers only append their continuation and
            // return without resuming; the listener of the first download resumes them all.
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
            downloader.download(
                url,
                object : ZPlanAvatarDownloadListener {
                    override fun onDownloadSuccess(filePath: String) {
                        FLog.i(TAG, "download success. filePath: $filePath, url: $url")
                        span?.endOk()
                        // overwrite is true so that extraction replaces whatever files are already
                        // in unzipDirPath.
                        val fileInfo = Zip.FileInfo(
                            srcZipFilePath = filePath,
                            dstDirPath = unzipDirPath,
                            overwrite = true
                        )
                        if (verifyEnable()) {
                            if (!FMd5Proto.fetchMd5Proto(fileInfo)) {
                                FLog.e(
                                    TAG,
                                    "md5 check failed. filepath: $filePath, url: $url"
                                )
                                taskMapLock.withLock {
                                    taskMap[url]?.let { list ->
                                        for (continuation in list) {
                                            continuation.resumeWithException(
                                                FetchFileException(
                                                    FetchFileException.Type.MD5_CHECK_FAIL,
                                                    FilamentErrorCode.ERROR_CODE_MD5_CHECK,
                                                    "md5 check failed. filepath: $filePath",
                                                    url
                                                )
                                            )
                                        }
                                    }
                                    taskMap.remove(url)
                                }
                                // Returning here skips unzip, so a zip that fails the md5 check is
                                // never extracted.
                                return
                            }
                        }
                        // With verification off, unzip runs directly. With it on, unzip runs only
                        // after the md5 check passed and verifyResourceExist returns true.
                        // Otherwise control falls through to the FILE_IS_EMPTY failure below.
                        if (!verifyEnable() || FAssetChecker.verifyResourceExist(
                                unzipDirPath,
                                url,
                                urlTemplate
                            )
                        ) {
                            if (Zip.unzip(fileInfo)) {
                                // Every outcome resumes all waiting continuations and removes the
                                // url entry inside the same lock. A caller that arrives after this
                                // finds no entry and starts a new download.
                                taskMapLock.withLock {
                                    taskMap[url]?.let { list ->
                                        for (continuation in list) {
                                            continuation.resume(Resource(unzipDirPath))
                                        }
                                    }
                                    taskMap.remove(url)
                                }
                                return
                            } else {
                                FLog.e(
                                    TAG,
                                    "unzip failed. srcZipFile: $filePath, dstDirPath: $unzipDirPath, url: $url"
                                )
                                taskMapLock.withLock {
                                    taskMap[url]?.let { list ->
                                        for (continuation in list) {
                                            continuation.resumeWithException(
                                                FetchFileException(
                                                    FetchFileException.Type.UNZIP_FAIL,
                                                    FilamentErrorCode.ERROR_CODE_UNZIP_FAILED,
                                                    "unzip failed, " +
                                                            "srcZipFile: $filePath, dstDirPath: $unzipDirPath",
                                                    url
                                                )
                                            )
                                        }
                                    }
                                    taskMap.remove(url)
                                }
                                return
                            }
                        }

                        taskMapLock.withLock {
                            taskMap[url]?.let { list ->
                                for (continuation in list) {
                                    continuation.resumeWithException(
                                        FetchFileException(
                                            FetchFileException.Type.FILE_IS_EMPTY,
                                            FilamentErrorCode.ERROR_CODE_FILE_IS_EMPTY,
                                            "fetchZipFileWithUrl fail",
                                            url
                                        )
                                    )
                                }
                            }
                            taskMap.remove(url)
                        }
                    }

                    override fun onDownloadFail(exception: Exception) {
                        FLog.e(TAG, "download fail. exception: $exception, url: $url")
                        span?.endError(exception.toString())
                        taskMapLock.withLock {
                            taskMap[url]?.let { list ->
                                for (continuation in list) {
                                    continuation.resumeWithException(exception)
                                }
                            }
                            taskMap.remove(url)
                        }
                    }
                }
            )
        }
    }

    internal suspend fun fetchShadowPlaneShader(
        zPlanSpanContext: ZPlanSpanContext?,
        urlTemplate: FilamentUrlTemplate
    ) {
        val span = ZPlanSpanFactory.startSpan("fetchShadowPlaneShaderSpan", zPlanSpanContext)
        val url = urlTemplate.materialSplitUrl.replace("{file_name}", filename("shadowPlane.filamat"))
        // This only makes sure the shader zip is present and extracted. The returned path is not
        // used.
        fetchZipFileWithUrl(span?.getContext(), url, urlTemplate)
        span?.endOk()
    }

    internal suspend fun fetchShoeHeightWithAvatar(
        avatarInfo: JSONObject,
        zPlanSpanContext: ZPlanSpanContext?
    ): Double {
        val span = ZPlanSpanFactory.startSpan("fetchShoeHeight", zPlanSpanContext)
        val slotArr = avatarInfo.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
        // An avatar with no slot array or an empty one has height 0.0.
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
                // NaN from optDouble.
                shoeHeight = itemData.optDouble("shoe_height")
                FLog.i(TAG, "fetchShoeHeightWithAvatar shoeHeight is $shoeHeight")
            }
        }
        span?.endOk()
        // The stored value is scaled by 0.01, so a shoe_height of 350 returns 3.5.
        return shoeHeight * 0.01
    }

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
            // The jobs start in the caller's scope, and the span ends once they are launched, not
            // when they finish. The caller must await the returned deferreds to see failures.
            val fetchShaderJob = coroutineScope.async {
                fetchSplitShaderWithGltf(zPlanSpanContext, gltfFilePath, urlTemplate)
            }
            fetchShaderDefList.add(fetchShaderJob)
        }
        span?.endOk()
        return fetchShaderDefList
    }

    suspend fun fetchSplitShaderWithGltf(
        zPlanSpanContext: ZPlanSpanContext?,
        gltf: String,
        urlTemplate: FilamentUrlTemplate
    ) {
        // coroutineScope returns only after every coroutine started inside it has completed. A
        // failure in any of them cancels the others and is rethrown here.
        coroutineScope {
            fetchSplitShaderWithGltfInScope(zPlanSpanContext, gltf, urlTemplate)
        }
    }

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
        // Only a file that exists but is empty fails, with code 201022. A missing file passes
        // without error.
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

    suspend fun getBackdrop(
        extraData: String?,
        urlTemplate: FilamentUrlTemplate
    ): Backdrop? {
        extraData ?: return null
        try {
            val extraDataJsonObject = JSONObject(extraData)
            val idFullPath = extraDataJsonObject.optString("path") ?: return null
            // If "Game/" is absent, substringAfter returns the whole path. substringBeforeLast
            // also returns the whole string when it contains no '/'.
            val textureFullPath = idFullPath.substringAfter("Game/")
            val textureName = filename(idFullPath)
            val textureDirName = textureFullPath.substringBeforeLast('/')

            // The texture name appears twice, once as a directory and once as the file inside it.
            val texturePath = "$textureDirName/$textureName/$textureName"
            val imageUrl = urlTemplate.backgroundPlaneTextures.replace("{texture_path}", texturePath)
            val gltfUrl = urlTemplate.backgroundPlane
            FLog.i(TAG, "getBackdrop imageUrl=$imageUrl gltfUrl=$gltfUrl")
            // This scope is created here and not tied to the caller's scope. The two downloads run
            // concurrently, and the gltf shader fetch starts before the image download is awaited.
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            val gltfFileDef = coroutineScope.async { fetchZipFileWithUrl(null, gltfUrl, urlTemplate) }
            val imageFileDef = coroutineScope.async { fetchZipFileWithUrl(null, imageUrl, urlTemplate) }

            val gltfFilePath = gltfFileDef.await().path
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

    fun getUrlBySlotIdAndItemId(slotId: Long, itemId: Long, urlTemplate: FilamentUrlTemplate): String {
        // Makeup slots use the makeup template and all other slots use the dressup template. In
        // both, "{res_id}" is replaced by the item id.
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
        // A missing makeup_info or slot_arr returns null instead of an empty name.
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
                // The last body-type slot wins, and only the final path segment of "model" is
                // kept, so "a/b/c" gives "c". If "model" is missing, optString gives "", which
                // yields "".
                bodyTypeName = slotItemInfo.optJSONObject("item_data")?.optString("model")?.split("/")?.last()
            }
        }
        return bodyTypeName
    }
}
