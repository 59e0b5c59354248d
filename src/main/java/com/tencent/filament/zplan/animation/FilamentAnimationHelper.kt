/*
 * Turns avatar action requests into ZPlanAction values that pair a face and a body result, and
 * loads a batch of such actions into a track group for a viewer. Both fetch methods start their
 * face and body lookups concurrently inside coroutineScope and await both. A failure in one lookup
 * therefore cancels the other and propagates to the caller. The track-group builder passes each
 * action's face and body paths to viewerV2.loadAnimation.
 */
package com.tencent.filament.zplan.animation

import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.engine.FilamentViewerV2
import com.tencent.filament.zplanservice.download.ZPlanAvatarService
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object FilamentAnimationHelper {
    suspend fun fetchIdActionWithService(
        avatarService: ZPlanAvatarService,
        gender: EnumUserGender,
        actionId: Long
    ): ZPlanAction = coroutineScope {
        // Both requests start before either await, so the lookups overlap, and the result is built
        // only after both finish.
        val facePathDeferred = async { avatarService.fetchFaceAction(actionId, gender.value) }
        val bodyPathDeferred = async { avatarService.fetchBodyAction(actionId, gender.value) }
        val facePathResult = facePathDeferred.await()
        val bodyPathResult = bodyPathDeferred.await()
        ZPlanAction(
            facePathResult.result,
            bodyPathResult.result,
            facePathResult.allFiles.firstOrNull()?.url ?: "",
            bodyPathResult.allFiles.firstOrNull()?.url ?: ""
        ).apply {
            // The action counts as fetched from the network if either half needed a download.
            downloadFromNet = facePathResult.isDownload || bodyPathResult.isDownload
        }
    }

    suspend fun fetchPathActionWithService(
        avatarService: ZPlanAvatarService,
        facePath: String,
        bodyPath: String
    ): ZPlanAction = coroutineScope {
        // An empty path skips its fetch and leaves the deferred null, so that half gets empty
        // strings and counts as not downloaded.
        val facePathDeferred = takeIf { facePath.isNotEmpty() }?.let { async { avatarService.fetchAction(facePath) } }
        val bodyPathDeferred = takeIf { bodyPath.isNotEmpty() }?.let { async { avatarService.fetchAction(bodyPath) } }
        val facePathResult = facePathDeferred?.await()
        val bodyPathResult = bodyPathDeferred?.await()
        ZPlanAction(
            facePathResult?.result ?: "",
            bodyPathResult?.result ?: "",
            facePathResult?.allFiles?.firstOrNull()?.url ?: "",
            bodyPathResult?.allFiles?.firstOrNull()?.url ?: ""
        ).apply {
            downloadFromNet = (facePathResult?.isDownload == true) || (bodyPathResult?.isDownload == true)
        }
    }

    fun trackGroupWithAnimations(
        animations: Array<ZPlanAction>,
        viewerV2: FilamentViewerV2?
    ): FilamentAnimationTrackGroup? {
        // With no viewer nothing can be loaded, so null is returned instead of an empty group.
        if (viewerV2 == null) {
            return null
        }
        return FilamentAnimationTrackGroup().also { group ->
            val faceAnimations = FilamentAnimationTrack()
            val bodyAnimations = FilamentAnimationTrack()
            // Only the first animation each path yields is kept, and paths that load nothing are
            // skipped, so the face and body tracks can differ in length.
            animations.forEach {
                val faceAnimationList = viewerV2.loadAnimation(it.faceAnimationGltfPath)
                if (faceAnimationList.isNotEmpty()) {
                    faceAnimations.add(faceAnimationList.first())
                }
                val bodyAnimationList = viewerV2.loadAnimation(it.bodyAnimationGltfPath)
                if (bodyAnimationList.isNotEmpty()) {
                    bodyAnimations.add(bodyAnimationList.first())
                }
            }
            // The face track is added before the body track.
            group.add(faceAnimations)
            group.add(bodyAnimations)
        }
    }
}
