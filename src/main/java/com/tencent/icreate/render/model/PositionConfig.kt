/*
 * Holds a 2D point as two floats and parcels them as x then y, the same order the parcel
 * constructor reads them back.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

data class PositionConfig(
    var x: Float = 0f,
    var y: Float = 0f
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readFloat(),
        parcel.readFloat()
    )

    /**
     * No presence flags are needed, since both fields are non-null primitives.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(x)
        parcel.writeFloat(y)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PositionConfig> {
        override fun createFromParcel(parcel: Parcel): PositionConfig {
            return PositionConfig(parcel)
        }

        override fun newArray(size: Int): Array<PositionConfig?> {
            return arrayOfNulls(size)
        }
    }
}
