package com.tencent.filament.zplan.avatar

import android.text.TextUtils
import com.tencent.filament.zplan.animation.ZPlanAction
import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.AvatarResourceModel
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.avatar.model.Resource
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

object ZPlanAvatarResourceHelper {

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
        val span = ZPlanSpanFactory.startSpan("fetchAIGCResource", parentSpan)
        var aiModelModel = Resource()
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val deferred = scope.async {
                loadAIGCResource(span, stargazeResBaseUrl, template)
            }

            aiModelModel = deferred.await()

            // The shader load takes the model returned by loadAIGCResource, so it starts only
            // after that await; the two downloads never overlap.
            val fetchAIGCShaderJob = scope.async {
                loadAIGCShader(span, aiModelModel, template)
            }
            fetchAIGCShaderJob.await()
        } catch (e: FetchFileException) {
            span?.endError(e.errorMessage)
            throw e.copy(errorMsg = "fetch AIGCResource failed ❌")
        }
        // This records whether the AIGC resource package came from the network; the shader result
        // is discarded and does not affect it.
        span?.updateAttribute("downloadFromNet", aiModelModel.downloadFromNet.toString())
        span?.endOk()
        return aiModelModel
    }

    /**
     * 下载骨骼、表情资源包
     */
    suspend fun fetchAction(
        parentSpan: ZPlanSpanContext,
        gender: EnumUserGender,
        actionId: Int,
        template: FilamentUrlTemplate
    ): ZPlanAction {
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

        // This replaces every literal "{action_id}", matching case exactly; for example, actionId
        // 12 turns ".../{action_id}/..." into ".../12/...".
        val faceAnimUrl = faceAnimResUrl.replace("{action_id}", actionId.toString(), false)
        val bodyAnimUrl = bodyAnimResUrl.replace("{action_id}", actionId.toString(), false)

        val scope = CoroutineScope(Dispatchers.IO)
        // Face and body downloads run concurrently on IO; both must finish before the action is
        // built.
        val facePathDeferred =
            scope.async { loadActionFace(span, faceAnimUrl, template) }
        val bodyPathDeferred =
            scope.async { loadActionBody(span, bodyAnimUrl, template) }
        val faceActionPair = facePathDeferred.await()
        val (faceAction, isFaceDownloadFromNet) = faceActionPair

        val bodyActionPair = bodyPathDeferred.await()
        val (bodyAction, isBodyDownloadFromNet) = bodyActionPair

        span?.updateAttribute("faceDownload", isFaceDownloadFromNet.toString())
        span?.updateAttribute("bodyDownload", isBodyDownloadFromNet.toString())
        // The flag is true when either the face or the body part came from the network.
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
        val animTemplate = template.animPathUrl
        // Every anim URL is built from this template, so an empty one throws before any download.
        if (TextUtils.isEmpty(animTemplate)) {
            throw RuntimeException("fetchActionWithPath, animTemplate is empty")
        }
        // The same template builds both URLs, and each differs only in the substituted path.
        val faceAnimUrl = animTemplate.replace("{action_path}", faceAction, false)
        val bodyAnimUrl = animTemplate.replace("{action_path}", bodyAction, false)

        val scope = CoroutineScope(Dispatchers.IO)

        // When faceAction is empty, no face download runs and a default Resource is used. The body
        // is always loaded, and only after the face step finishes.
        val faceActionPair = if (TextUtils.isEmpty(faceAction)) {
            Resource()
        } else {
            val facePathDeferred = scope.async {
                loadActionWithPathFace(span, faceAnimUrl, template)
            }
            facePathDeferred.await()
        }
        val (faceAction0, isFaceDownloadFromNet) = faceActionPair

        val bodyPathDeferred =
            scope.async { loadActionWithPathBody(span, bodyAnimUrl, template) }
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
        // Boot resources load first, then the avatar-specific ones. The shader, indirect light,
        // kawaii and LUT paths come from the boot model; all other fields come from the reload
        // model.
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

}
