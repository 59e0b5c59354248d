/*
 * Holds a four-float color value together with a ColorType. toJSON nests the value's JSON array
 * under "value" and turns the type's int into a string under "type". The parcel form is the Float4
 * followed by the enum name.
 */
package com.tencent.filament.zplan.avatar.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject

@Parcelize
data class Color(val value: Float4, val type: ColorType) : Parcelable {
    fun toJSON(): JSONObject {
        return JSONObject().also {
            it.put("type", ColorType.toColorTypeString(type.value))
            it.put("value", value.toJSON())
        }
    }

    // written by hand: this build runs no parcelize plugin (see pom.xml)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Float4 must go first, because createFromParcel reads the floats before the name
        // string.
        value.writeToParcel(parcel, flags)
        parcel.writeString(type.name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Color> {
        override fun createFromParcel(parcel: Parcel): Color =
            Color(Float4.createFromParcel(parcel), ColorType.valueOf(parcel.readString()!!))

        override fun newArray(size: Int): Array<Color?> = arrayOfNulls(size)
    }
}
