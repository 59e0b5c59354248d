/*
 * Holds 23 nullable style fields and parcels them in one shared order. values() lists them for
 * writing, the private list constructor reads them back by index, and CREATOR reads FIELD_COUNT
 * values into that list. Adding, removing or reordering a field means changing all three places
 * together, or the values land in the wrong slots.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A text layer's style as the template gives it (see toTextLayerData). Every field may be unset;
 * the parcel holds each one as a value, in constructor order, so null survives the round trip.
 */
data class IcTextLayerData(
    var layerIndex: Int? = null,
    var layerName: String? = null,
    var layerType: Int? = null,
    var defaultText: String? = null,
    var textColor: Int? = null,
    var fontFamily: String? = null,
    var fontStyle: String? = null,
    var applyFill: Boolean? = null,
    var applyStroke: Boolean? = null,
    var baselineShift: Float? = null,
    var boxText: Boolean? = null,
    var firstBaseLine: Float? = null,
    var fauxBold: Boolean? = null,
    var fauxItalic: Boolean? = null,
    var fontSize: Float? = null,
    var strokeColor: Int? = null,
    var strokeOverFill: Boolean? = null,
    var strokeWidth: Float? = null,
    var justification: Int? = null,
    var leading: Float? = null,
    var tracking: Float? = null,
    var backgroundColor: Int? = null,
    var backgroundAlpha: Int? = null
) : Parcelable {
    /**
     * Each cast matches the type at its index. A wrong order throws ClassCastException when a
     * non-null value of another type arrives, while a null passes any cast unnoticed.
     */
    private constructor(values: List<Any?>) : this(
        values[0] as Int?, values[1] as String?, values[2] as Int?, values[3] as String?,
        values[4] as Int?, values[5] as String?, values[6] as String?, values[7] as Boolean?,
        values[8] as Boolean?, values[9] as Float?, values[10] as Boolean?, values[11] as Float?,
        values[12] as Boolean?, values[13] as Boolean?, values[14] as Float?, values[15] as Int?,
        values[16] as Boolean?, values[17] as Float?, values[18] as Int?, values[19] as Float?,
        values[20] as Float?, values[21] as Int?, values[22] as Int?
    )

    private fun values(): List<Any?> = listOf(
        layerIndex, layerName, layerType, defaultText, textColor, fontFamily, fontStyle, applyFill,
        applyStroke, baselineShift, boxText, firstBaseLine, fauxBold, fauxItalic, fontSize,
        strokeColor, strokeOverFill, strokeWidth, justification, leading, tracking,
        backgroundColor, backgroundAlpha
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue tags each value with its type, and that tag lets readValue restore nulls and
        // the boxed types.
        values().forEach { parcel.writeValue(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IcTextLayerData> {
        /**
         * This must equal the number of entries in values(). Reading more or fewer values than
         * were written shifts every later read.
         */
        private const val FIELD_COUNT = 23

        override fun createFromParcel(parcel: Parcel): IcTextLayerData {
            // The values are read in the same order in which writeToParcel wrote them.
            return IcTextLayerData(List(FIELD_COUNT) { parcel.readValue(IcTextLayerData::class.java.classLoader) })
        }

        override fun newArray(size: Int): Array<IcTextLayerData?> {
            return arrayOfNulls(size)
        }
    }
}
