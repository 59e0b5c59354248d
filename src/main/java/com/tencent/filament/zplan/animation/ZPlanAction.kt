package com.tencent.filament.zplan.animation

/**
 * An action's face and body animation glTF files and the urls they came from.
 */
data class ZPlanAction(
    val faceAnimationGltfPath: String,
    val bodyAnimationGltfPath: String,
    val faceAnimationUrl: String,
    val bodyAnimationUrl: String,
) {
    var downloadFromNet = false
}
