package com.tencent.filament.zplan.avatar

import android.text.TextUtils
import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.BootResourceModel
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

// This file shows part 4 of 9 of the ZPlanAvatarResourceHelper object. This part holds the
// fetch functions for body-type and boot resources, with and without the boot resource cache.
// Members used here (concat, fetchZipFileWithUrl, isBodyTypeSlot, unzipDirPathWithUrl) are
// declared in other parts.
object ZPlanAvatarResourceHelper {

    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    private val bootResourceCache = AvatarResourceCache<BootResourceModel>()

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
        // Every body-type slot overwrites bodyTypeModel, so the last matching slot in slot_arr
        // wins. A slot with no item_data or model sets it back to null or empty.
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
        // bodyTypeModel is non-null here because TextUtils.isEmpty treats null as empty.
        val bodyTypeName = bodyTypeModel!!
        val bodyTypeTemplate = template.bodyTypeUrl
        val url = bodyTypeTemplate.replace("{res_name}", bodyTypeName)
        // The template is checked after replace because an empty template gives an empty url
        // anyway.
        if (TextUtils.isEmpty(bodyTypeTemplate) || TextUtils.isEmpty(url)) {
            FLog.e(TAG, "bodyTypeTemplate: $bodyTypeTemplate, url: $url")
            span?.endError("bodyTypeTemplate isEmpty or url isEmpty")
            return Resource()
        }
        try {
            val unzipDirPath = fetchZipFileWithUrl(span?.context, url, template)
            // For a model of "a/b/slim", this expects "<unzipDir>/slim.txt".
            val bodyTypePath = "${unzipDirPath.path}/$bodyTypeName.txt"
            val result = File(bodyTypePath).exists()
            FLog.i(TAG, "fetchBodyTypeWithAvatar result=$result, bodyTypePath=$bodyTypePath")
            span?.updateAttribute("downloadFromNet", unzipDirPath.downloadFromNet.toString())
            return if (result) {
                span?.endOk()
                Resource(bodyTypePath, unzipDirPath.downloadFromNet, unzipDirPath.useCache)
            } else {
                span?.endError("fileExist false")
                // Download flags are still reported when the expected file is missing.
                Resource(downloadFromNet = unzipDirPath.downloadFromNet, useCache = unzipDirPath.useCache)
            }
        } catch (e: FetchFileException) {
            // A 404 ends the span without an error log. Both branches report downloadFromNet with
            // no path.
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

    suspend fun fetchBootResource(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): BootResourceModel {
        val useCache = FilamentFeatureUtil.enableAvatarResourceCache()
        // The key is only read when caching is enabled, so the empty string is never looked up or
        // stored.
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
                    // useCache is set on the result of copy(), not on the entry held in
                    // bootResourceCache.
                    return cache.copy().apply { this.useCache = true }
                } else {
                    FLog.w(TAG, "fetchBootResource, cache inValid")
                }
            } else {
                // 缓存对象为空
                FLog.i(TAG, "not hit cache, bootResourceCache=$bootResourceCache")
            }
            // The cache is trimmed only on a miss or an invalid entry, before a new entry is
            // added.
            bootResourceCache.trim()
        }
        val bootResourceModel = fetchBootResourceNotUseCache(context, template)
        FLog.i(TAG, "bootResourceModel=$bootResourceModel")
        if (useCache) {
            // The fresh result is stored whatever its download flags were.
            bootResourceCache.addCache(cacheKey, bootResourceModel)
        }
        return bootResourceModel
    }

    suspend fun fetchBootResourceNotUseCache(
        context: ZPlanSpanContext?,
        template: FilamentUrlTemplate
    ): BootResourceModel {
        val span = ZPlanSpanFactory.startSpan("fetchBootResource", context)
        // The four fetches run concurrently on Dispatchers.Default. All of them are awaited before
        // the model is built.
        val scope = CoroutineScope(Dispatchers.Default)
        val indirectLightPathDeferred =
            scope.async { indirectLightPathDeferred(span, template) }
        val kawaiiPathDeferred = scope.async {
            kawaiiPathDeferred(span, template)
        }
        val lutTexturePathDeferred = scope.async {
            lutTexturePathDeferred(span, template)
        }
        val fetchShadowPlaneShader =
            scope.async { fetchShadowPlaneShader(span, template) }

        val indirectLightPath = indirectLightPathDeferred.await()
        val kawaiiPath = kawaiiPathDeferred.await()
        val lutTexturePath = lutTexturePathDeferred.await()
        // The shader result is not used. It is awaited only so the fetch has finished before
        // returning.
        fetchShadowPlaneShader.await()

        val unzipDirPath = unzipDirPathWithUrl(template.materialSplitUrl, template)
        val bootResourceModel = BootResourceModel(
            unzipDirPath,
            indirectLightPath.path,
            kawaiiPath.path,
            lutTexturePath.path
        )
        // This is true if any of the three paths came from the network. The shader and
        // material-split fetches are not counted.
        bootResourceModel.downloadFromNet = indirectLightPath.downloadFromNet ||
                kawaiiPath.downloadFromNet ||
                lutTexturePath.downloadFromNet
        span?.updateAttribute("downloadFromNet", bootResourceModel.downloadFromNet.toString())
        span?.endOk()
        return bootResourceModel
    }

}
