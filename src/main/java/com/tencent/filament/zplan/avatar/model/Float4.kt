/*
 * Holds four floats, exported as a four-element JSON array. The parcel form is one float array
 * that CREATOR reads back by index, which is also how Color embeds it.
 */
package com.tencent.filament.zplan.avatar.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONArray

@Parcelize
data class Float4(
    val f0: Float,
    val f1: Float,
    val f2: Float,
    val f3: Float
) : Parcelable {
    fun toJSON(): JSONArray {
        return JSONArray().also {
            it.put(f0)
            it.put(f1)
            it.put(f2)
            it.put(f3)
        }
    }

    // written by hand: this build runs no parcelize plugin (see pom.xml)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Parcel.writeFloatArray stores the length (4) before the elements, which createFloatArray
        // in CREATOR relies on to rebuild the array.
        parcel.writeFloatArray(floatArrayOf(f0, f1, f2, f3))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Float4> {
        override fun createFromParcel(parcel: Parcel): Float4 =
            parcel.createFloatArray()!!.let { Float4(it[0], it[1], it[2], it[3]) }

        override fun newArray(size: Int): Array<Float4?> = arrayOfNulls(size)
    }
}
