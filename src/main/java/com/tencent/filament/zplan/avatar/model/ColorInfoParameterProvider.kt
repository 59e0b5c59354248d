package com.tencent.filament.zplan.avatar.model

import org.json.JSONObject

/**
 * The avatar's colours by slot id (plain and gradient) and the iris hue shift, as the renderer's
 * "colorInfo" entry.
 */
class ColorInfoParameterProvider {
    private val colors = JSONObject()
    private val gradientColors = JSONObject()
    private var irisHueShift = Double.NaN

    fun putColor(slotId: String, color: Float4, type: ColorType) {
        colors.put(slotId, Color(color, type).toJSON())
    }

    fun putGradientColor(slotId: String, from: Float4, to: Float4, progress: Double, type: ColorType) {
        gradientColors.put(slotId, JSONObject().apply {
            put("from", Color(from, type).toJSON())
            put("to", Color(to, type).toJSON())
            // JSON has no NaN: a gradient without progress has none
            if (!progress.isNaN()) put("progress", progress)
        })
    }

    fun putIrisHueShift(progress: Double) {
        irisHueShift = progress
    }

    fun mergeTo(avatarJson: JSONObject) {
        avatarJson.put("colorInfo", JSONObject().apply {
            put("slotColorMap", colors)
            put("slotGradientColorMap", gradientColors)
            if (!irisHueShift.isNaN()) put("irisHueShift", irisHueShift)
        })
    }
}
