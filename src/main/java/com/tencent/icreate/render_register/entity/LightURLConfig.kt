/*
 * Holds the 32-bit and 64-bit download URLs for the light assets as a Parcelable, written and read
 * in that fixed order.
 */
package com.tencent.icreate.render_register.entity

import android.os.Parcel
import android.os.Parcelable

data class LightURLConfig(
    val bit32Url: String,
    val bit64Url: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bit32Url)
        parcel.writeString(bit64Url)
    }

    class Creator : Parcelable.Creator<LightURLConfig> {
        override fun createFromParcel(parcel: Parcel): LightURLConfig =
            LightURLConfig(parcel.readString()!!, parcel.readString()!!)
        override fun newArray(size: Int): Array<LightURLConfig?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LightURLConfig> = Creator()
    }
}
