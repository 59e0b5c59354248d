/*
 * Carries the three licence strings that TavCut initialisation takes, and makes them Parcelable.
 */
package com.tencent.icreate.render_register.entity

import android.os.Parcel
import android.os.Parcelable

data class Licence(
    val lightLicenceFile: String,
    val lightAppId: String,
    val lightAppEntry: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Fields are written in declaration order, and createFromParcel must read them back in that
     * same order. A null string read back throws at the !! assertions.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lightLicenceFile)
        parcel.writeString(lightAppId)
        parcel.writeString(lightAppEntry)
    }

    class Creator : Parcelable.Creator<Licence> {
        override fun createFromParcel(parcel: Parcel): Licence =
            Licence(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

        override fun newArray(size: Int): Array<Licence?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Licence> = Creator()
    }
}
