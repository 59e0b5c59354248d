package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.model.ReloadAvatarResourceModel
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * Stateless helper. Resource loads run concurrently on Dispatchers.IO and are joined before the
 * model is built.
 */
object ZPlanAvatarResourceHelper {

    /**
     * 不使用缓存，并发获取avatar重载所需的各项资源，全部完成后组装为[ReloadAvatarResourceModel]
     */
    suspend fun fetchReloadAvatarResourceNotUseCache(
        context: ZPlanSpanContext?,
        avatarJson: JSONObject,
        template: FilamentUrlTemplate,
        preferNet: Boolean
    ): ReloadAvatarResourceModel {
        val span = ZPlanSpanFactory.startSpan("fetchReloadAvatarResource", context)
        // Child of span that covers every shader-split load; it is ended only after all of them
        // finish.
        val span2 = ZPlanSpanFactory.startSpan("fetchSplitShader", span?.context)
        // 并发获取各项资源，这里保存Deferred
        val scope = CoroutineScope(Dispatchers.IO)

        val slotAssetMapDeferred = scope.async {
            loadSlotAssetMap(span, avatarJson, template, preferNet)
        }
        val pinchFaceConfigPathDeferred = scope.async {
            loadPinchFaceConfigPath(span, template)
        }
        val pinchFaceDataDeferred = scope.async {
            loadPinchFaceData(avatarJson, span)
        }
        val eyelashGltfFAssetDeferred = scope.async {
            loadEyelashGltfFAsset(span, avatarJson, template)
        }
        // 这里可以直接拿到gender
        val gender = genderWithAvatar(avatarJson)
        // 下半身长度
        val pantsLengthDeferred = scope.async {
            loadPantsLength(avatarJson, span)
        }
        // 鞋子高度
        val shoeHeightDeferred = scope.async {
            loadShoeHeight(avatarJson, span)
        }
        // 体型
        val bodyTypeParamPatchPathDeferred = scope.async {
            loadBodyTypePath(span, avatarJson, template)
        }
        // AI形象
        val aiBodyPathDeferred = scope.async {
            loadAiBodyRefPath(span, template)
        }
        // UGC资源
        val ugcResDataDeferred = scope.async {
            loadUgcResData(span, avatarJson, template)
        }
        val split = mutableListOf<Deferred<Unit>>()
        split.add(
            scope.async {
                loadTexturePacker(span2, template)
            }
        )
        // The slot asset map must be ready before its shader-split loads can be queued, so this
        // await comes before any of them are added to split.
        val slotDeferred = slotAssetMapDeferred.await().apply {
            fetchSplitShaderWithSlotAssetMap(span2?.context, first, scope, template)
                .forEach {
                    split.add(it)
                }
        }
        val (pinchFaceConfigPath, pinchFaceConfigFromNet) = pinchFaceConfigPathDeferred.await()

        val eyelashAssetDeferred = eyelashGltfFAssetDeferred.await()

        // An eyelash shader load is queued only when the eyelash asset has a glTF path.
        eyelashAssetDeferred.first.gltfFilePath?.let {
            split.add(
                scope.async {
                    loadEyelashShader(span2, eyelashAssetDeferred.first, template)
                }
            )
        }
        val (bodyTypePath, bodyTypePathFromNet) = bodyTypeParamPatchPathDeferred.await()

        val (aiBodyRefResultPath, aiBodyRefFromNet) = aiBodyPathDeferred.await()

        val ugcResData = ugcResDataDeferred.await()

        // Waits for the texture packer, slot shaders and eyelash shader together. If any of them
        // fails, awaitAll rethrows that failure.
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
            // True if any of these six loads fetched from the network. Pinch-face data, pants
            // length and shoe height are not counted.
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

}
