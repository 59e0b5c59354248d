/*
 * Builds a ScreenTransform from anchor, size and transform values, and applies one to an entity.
 * The one-step updater creates a template through TavCut's component creator. It then copies that
 * template's layout fields onto each ScreenTransform the entity already has, so the template
 * object itself is not added to the entity.
 */
package com.tencent.icreate.render.ext

import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.creator.IComponentCreator
import com.tencent.tavcut.core.utils.ScreenTransformUtils
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Rect
import org.light.lightAssetKit.components.ScreenTransform
import org.light.lightAssetKit.components.Vec2
import org.light.lightAssetKit.components.Vec3

/**
 * Parameters take anchorY before anchorX. Unspecified scale stays 1, pivot and rotation stay 0,
 * and position is always the origin.
 */
fun IComponentCreator.createScreenTransform(
    anchorY: Float,
    anchorX: Float,
    width: Float,
    height: Float,
    scaleX: Float = 1F,
    scaleY: Float = 1F,
    rotation: Float = 0F,
    pivotX: Float = 0F,
    pivotY: Float = 0F
): ScreenTransform {
    val velocityComponent = ScreenTransform().also {
        it.position = Vec3(0F, 0F, 0F)
        it.rotation = ScreenTransformUtils.toQuaternion(rotation)
        it.scale = Vec3(scaleX, scaleY, 1F)
        it.anchor = Rect(anchorX, anchorY, anchorY, anchorX)
        // Offset spans half the size on each side of the anchor: width 200 and height 100 give
        // Rect(-50, -100, 100, 50).
        it.offset = Rect(
            -height / 2, -width / 2, width / 2, height / 2
        )
        it.pivot = Vec2(pivotX, pivotY)
        it.objectEnabled = true
        it.interactive = true
        it.enabled = true
    }
    return velocityComponent
}

/**
 * 使用指定参数更新ScreenTransform
 */
fun Entity.updateScreenTransform(
    anchorY: Float,
    anchorX: Float,
    width: Float,
    height: Float,
    rotation: Float = 0F
) {
    // Only rotation is forwarded, so scale resets to 1 and pivot to 0 on the target components.
    updateScreenTransform(
        TavCut.getComponentCreator()
            .createScreenTransform(anchorY, anchorX, width, height, rotation = rotation)
    )
}

/**
 * Every ScreenTransform in components is overwritten, and an entity with none is left unchanged.
 * The enabled and interactive flags are not copied.
 */
fun Entity.updateScreenTransform(template: ScreenTransform) {
    components.forEach { component ->
        if (component is ScreenTransform) {
            component.anchor = template.anchor
            component.offset = template.offset
            component.pivot = template.pivot
            component.scale = template.scale
            component.rotation = template.rotation
            component.position = template.position
        }
    }
}
