/*
 * Holds four optional share strings and makes them Parcelable by writing and reading them in one
 * fixed order.
 */
package com.tencent.icreate.render.model

import android.os.Parcel
import android.os.Parcelable

data class ChannelShare(
    var contentId: String? = null,
    var title: String? = null,
    var desc: String? = null,
    var shareInfos: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order contentId, title, desc, shareInfos must match the read order in
     * createFromParcel. Null values are written and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contentId)
        parcel.writeString(title)
        parcel.writeString(desc)
        parcel.writeString(shareInfos)
    }

    class Creator : Parcelable.Creator<ChannelShare> {
        override fun createFromParcel(`in`: Parcel): ChannelShare {
            // The four readString calls fill the constructor parameters in declaration order,
            // mirroring writeToParcel.
            return ChannelShare(`in`.readString(), `in`.readString(), `in`.readString(), `in`.readString())
        }

        override fun newArray(size: Int): Array<ChannelShare?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelShare> = Creator()
    }
}
