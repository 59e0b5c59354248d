package com.tencent.filament.zplan.avatar.model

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
    /**
     * Writes a four-element array in f0, f1, f2, f3 order.
     */
    fun toJSON(): JSONArray {
        return JSONArray().also {
            it.put(f0)
            it.put(f1)
            it.put(f2)
            it.put(f3)
        }
    }
}
