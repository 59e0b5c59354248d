/*
 * Groups image, text, subtitle and audio layer lists, of which only images and texts are flattened
 * to a Parcel. Each parcelled list is written as a presence flag, then its size, then each
 * LayerModel in order. Reading repeats that sequence for images then texts, so the two blocks must
 * stay in the same order on both sides.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

data class LayersData(
    var images: List<LayerModel>? = null,
    var texts: List<LayerModel>? = null,
    // A commentary's subtitles and voice-over (CommentaryAssembly); not parcelled.
    var subtitles: List<LayerModel>? = null,
    var audios: List<EffectData>? = null
) : Parcelable {
    /**
     * Only two list arguments are passed, so audios also stays null after unparcelling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let {
            // The size prefix presizes the list; for example, flag 1, size 2 and two LayerModel
            // records rebuild a two-element images list.
            val arraySize = parcel.readInt()
            ArrayList<LayerModel>(arraySize).apply {
                for (i in 0 until arraySize) {
                    this += LayerModel.CREATOR.createFromParcel(parcel)
                }
            }
        },
        parcel.readInt().takeIf { it != 0 }?.let {
            val arraySize = parcel.readInt()
            ArrayList<LayerModel>(arraySize).apply {
                for (i in 0 until arraySize) {
                    this += LayerModel.CREATOR.createFromParcel(parcel)
                }
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (images != null) {
            parcel.writeInt(1).run {
                images?.let { list ->
                    parcel.writeInt(list.size)
                    // Each element writes through LayerModel.writeToParcel, so any nested layerExt
                    // data sits inline between elements.
                    for (i in list) {
                        i.writeToParcel(parcel, 0)
                    }
                }
            }
        } else {
            parcel.writeInt(0)
        }

        if (texts != null) {
            parcel.writeInt(1).run {
                texts?.let { list ->
                    parcel.writeInt(list.size)
                    for (i in list) {
                        i.writeToParcel(parcel, 0)
                    }
                }
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LayersData> {
        override fun createFromParcel(parcel: Parcel): LayersData {
            return LayersData(parcel)
        }

        override fun newArray(size: Int): Array<LayersData?> {
            return arrayOfNulls(size)
        }
    }
}
