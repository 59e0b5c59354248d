/*
 * Describes a clip with its id, type, source id, source start, duration and volume, and parcels it
 * field by field in declaration order.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Defaults are empty strings, zeros, and a volume of 1.
 */
data class ClipsData(
    var id: String = "",
    var type: Int = 0,
    var srcId: String = "",
    var srcStart: Int = 0,
    var duration: Int = 0,
    var volume: Float = 1f
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write types must line up with the reads in createFromParcel: string, int, string, int, int,
     * float.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(type)
        parcel.writeString(srcId)
        parcel.writeInt(srcStart)
        parcel.writeInt(duration)
        parcel.writeFloat(volume)
    }

    class Creator : Parcelable.Creator<ClipsData> {
        override fun createFromParcel(`in`: Parcel): ClipsData {
            // readString()!! throws if id or srcId is read as null. Parcels written by
            // writeToParcel hold non-null strings for both, so they read back intact.
            return ClipsData(
                `in`.readString()!!,
                `in`.readInt(),
                `in`.readString()!!,
                `in`.readInt(),
                `in`.readInt(),
                `in`.readFloat()
            )
        }

        override fun newArray(size: Int): Array<ClipsData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClipsData> = Creator()
    }
}
