/*
 * Holds a pair of path strings and converts them to a JSONObject or to and from a Parcel. The
 * fields are written to the Parcel in the same order they are read back: pngPath, then jsonPath.
 */
package com.tencent.filament.zplan.avatar.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class MakeUpConfig(val pngPath: String, val jsonPath: String) : Parcelable {

    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("pngPath", pngPath)
        jsonObject.put("jsonPath", jsonPath)
        return jsonObject
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pngPath)
        parcel.writeString(jsonPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MakeUpConfig> {
        override fun createFromParcel(parcel: Parcel): MakeUpConfig {
            // The reads must follow the write order above. `!!` throws if the Parcel holds a null
            // string.
            return MakeUpConfig(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MakeUpConfig?> {
            return arrayOfNulls(size)
        }
    }
}
