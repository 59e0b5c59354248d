/*
 * Describes one layer entry by index, key, value, url and optional extension, flattened field by
 * field into a Parcel; the read order in the parcel constructor must mirror writeToParcel exactly.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

data class LayerModel (
    var index: Int = 0,
    var key: String? = null,
    var value: String? = null,
    var url: String? = null,
    var layerExt: LayerExt? = null,
    // A subtitle's time in ms from its commentary's start (CommentaryAssembly); not parcelled.
    var start: Int = 0,
    var duration: Int = 0
) : Parcelable {
    /**
     * start and duration are not read, so a copy rebuilt from a parcel keeps their defaults of 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { LayerExt.CREATOR.createFromParcel(parcel) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(key)
        parcel.writeString(value)
        parcel.writeString(url)
        // Same presence-flag scheme as LayerExt: write 1 then the nested data, or 0 for null.
        if (layerExt != null) {
            parcel.writeInt(1).run {
                layerExt?.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LayerModel> {
        override fun createFromParcel(parcel: Parcel): LayerModel {
            return LayerModel(parcel)
        }

        override fun newArray(size: Int): Array<LayerModel?> {
            return arrayOfNulls(size)
        }
    }
}
