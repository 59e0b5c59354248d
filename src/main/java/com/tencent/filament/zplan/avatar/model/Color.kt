package com.tencent.filament.zplan.avatar.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject

@Parcelize
data class Color(val value: Float4, val type: ColorType) : Parcelable {
    fun toJSON(): JSONObject {
        return JSONObject().also {
            // Serializes to {"type": <name from ColorType.toColorTypeString>, "value": [f0, f1,
            // f2, f3]}.
            it.put("type", ColorType.toColorTypeString(type.value))
            it.put("value", value.toJSON())
        }
    }
}
