/*
 * Holds three floats and exports them as a FloatArray or a three-element JSON array in f0, f1, f2
 * order. The parcel stores that same FloatArray.
 */
package com.tencent.filament.zplan.avatar.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONArray

@Parcelize
data class Float3(
    val f0: Float,
    val f1: Float,
    val f2: Float
) : Parcelable {
    fun toFloatArray(): FloatArray {
        return floatArrayOf(f0, f1, f2)
    }

    fun toJSON(): JSONArray {
        return JSONArray().also {
            it.put(f0)
            it.put(f1)
            it.put(f2)
        }
    }

    // written by hand: this build runs no parcelize plugin (see pom.xml)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloatArray(toFloatArray())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Float3> {
        override fun createFromParcel(parcel: Parcel): Float3 =
            parcel.createFloatArray()!!.let { Float3(it[0], it[1], it[2]) }

        override fun newArray(size: Int): Array<Float3?> = arrayOfNulls(size)
    }
}
