/*
 * Carries an optional text-layer payload as a Parcelable, encoded as a presence flag followed by
 * the payload when present.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

data class LayerExt(
    var textLayersData: IcTextLayerData? = null
) : Parcelable {
    /**
     * Zero means null; any other flag value means an IcTextLayerData follows.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let { IcTextLayerData.CREATOR.createFromParcel(parcel) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (textLayersData != null) {
            // The flag must come before the payload, matching the read order in the parcel
            // constructor.
            parcel.writeInt(1).run {
                textLayersData?.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LayerExt> {
        override fun createFromParcel(parcel: Parcel): LayerExt {
            return LayerExt(parcel)
        }

        override fun newArray(size: Int): Array<LayerExt?> {
            return arrayOfNulls(size)
        }
    }
}
