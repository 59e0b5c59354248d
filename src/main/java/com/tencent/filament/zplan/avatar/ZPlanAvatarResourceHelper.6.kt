package com.tencent.filament.zplan.avatar

import android.text.TextUtils
import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarSlot
import com.tencent.filament.zplan.avatar.model.ReloadAvatarResourceModel
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.FilamentFeatureUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import org.json.JSONObject

object ZPlanAvatarResourceHelper {
    private const val TAG = "FilamentNativeApp[ZPlanAvatarResourceHelper]"

    private val avatarResourceCache = AvatarResourceCache<ReloadAvatarResourceModel>()

    suspend fun fetchIndirectLightToPath(
        context: ZPlanSpanContext,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchIndirectLight", context)
        // Only this fetch asks for an MD5 check. An empty path is logged as a span error but is
        // still returned to the caller.
        return fetchFileWithUrl(span?.context, template.lightResUrl, normalExtension = "ktx", template = template, checkMd5 = true).also {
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
        context: ZPlanSpanContext,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchKawaii", context)
        val url = kawaiiUrl(template)
        return try {
            fetchFileWithUrl(span?.context, url, normalExtension = "json", template = template).also {
                span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
                span?.endOk()
            }
        } catch (e: FetchFileException) {
            span?.endError("fetch Kawaii failed")
            // The exception is rethrown with a Kawaii-specific message so the caller can tell
            // which resource failed.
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
        context: ZPlanSpanContext,
        template: FilamentUrlTemplate
    ): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchLightAiBody", context)
        // json 中无 url 则不处理
        val lightAIBodyRefPoseUrl = template.lightAIBodyDriveRefPoseUrl
        if (TextUtils.isEmpty(lightAIBodyRefPoseUrl)) {
            span?.endError("url is null")
            // With no URL configured, a default Resource is returned and no download is tried.
            return Resource()
        }
        val resource = try {
            fetchFileWithUrl(span?.context, lightAIBodyRefPoseUrl, normalExtension = "json", template = template)
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            FLog.e(TAG, "fetchAiBodyRefPath exception", e)
            // A network failure still yields a Resource marked valid, so the caller carries on
            // without the reference-pose file.
            Resource(valid = true)
        }
        span?.updateAttribute("downloadFromNet", resource.downloadFromNet.toString())
        span?.endOk()
        return resource
    }

    suspend fun fetchLutToFolder(context: ZPlanSpanContext, template: FilamentUrlTemplate): Resource {
        val span = ZPlanSpanFactory.startSpan("fetchLut", context)
        return try {
            fetchFileWithUrl(span?.context, template.lutResUrl, normalExtension = "png", template = template).also {
                span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
                span?.endOk()
            }
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            throw e.copy(errorMessage = "fetch lut failed ❌")
        }
    }

    suspend fun fetchPantsLengthWithAvatar(
        avatarJson: JSONObject,
        context: ZPlanSpanContext
    ): Double {
        val span = ZPlanSpanFactory.startSpan("fetchPantsLength", context)
        val slotArr = avatarJson.optJSONObject("avatar_info")?.optJSONArray("slot_arr")
        // A missing avatar_info or slot_arr, or an empty slot array, gives a length of 0.0.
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
        // A slot without item_data or additional_info also gives 0.0.
        val additionalInfo = slotObj.optJSONObject("item_data")?.optString("additional_info")
        if (additionalInfo.isNullOrEmpty()) {
            span?.updateAttribute("hasSlot", false.toString())
            span?.endOk()
            return 0.0
        }
        return try {
            // additional_info holds the length as text, so "0.85" gives 0.85. Text that is not a
            // number gives 0.0 instead of failing the load.
            additionalInfo.toDouble()
        } catch (e: NumberFormatException) {
            FLog.e(TAG, "fetchPantsLengthWithAvatar, additionalInfo to Double exception", e)
            0.0
        } finally {
            // The span is ended here for both the parsed value and the parse-failure path.
            span?.endOk()
        }
    }

    suspend fun fetchPinchFaceConfigJsonPath(
        context: ZPlanSpanContext,
        template: FilamentUrlTemplate
    ) : Resource {
        val span = ZPlanSpanFactory.startSpan("fetchPinchFaceConfig", context)
        return fetchFileWithUrl(span?.context, template.pinchFaceConfigUrl, normalExtension = "json", template = template).also {
            span?.updateAttribute("downloadFromNet", it.downloadFromNet.toString())
            span?.endOk()
        }
    }

    suspend fun fetchReloadAvatarResource(
        context: ZPlanSpanContext,
        avatarJson: JSONObject,
        template: FilamentUrlTemplate,
        isPinchFace: Boolean
    ): ReloadAvatarResourceModel {
        val enableCache = FilamentFeatureUtil.enableAvatarResourceCache()
        var cacheKey = ""
        if(enableCache) {
            // The key joins the avatar JSON text, the template and the pinch-face flag, so
            // pinch-face and normal loads of the same avatar never share an entry.
            cacheKey = "$avatarJson" + "_" + template + "_" + isPinchFace
            val fromCache = avatarResourceCache.getCache(cacheKey)
            fromCache?.let { cache ->
                if (cache.isValid()) {
                    // The returned object is a copy, so setting useCache on it leaves the stored
                    // entry's flag unchanged.
                    return cache.copy().apply {
                        useCache = true
                    }
                }else{
                    FLog.w(TAG, "fetchReloadAvatarResource, cache inValid")
                }
            } ?: run {
                FLog.i(TAG, "not hit cache, avatarResourceCache=$avatarResourceCache")
            }
            // Trimming happens only on a miss or an invalid entry, just before a fresh fetch adds
            // a new entry.
            avatarResourceCache.trim()
        }
        return fetchReloadAvatarResourceNotUseCache(context, avatarJson, template, isPinchFace).also {
            // The cache is filled only when the feature was enabled at the start of this call,
            // matching the key built above.
            if(enableCache) avatarResourceCache.addCache(cacheKey, it)
        }
    }
}
