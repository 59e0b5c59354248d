/*
 * Maps integer gender codes to three enum constants and to lowercase strings. A constant is
 * parceled by its name, and CREATOR rebuilds it with valueOf.
 */
package com.tencent.filament.zplan.avatar.model

import android.os.Parcel
import android.os.Parcelable

enum class EnumUserGender(val value: Int) : Parcelable {
    GENDER_UNINIT(0),
    GENDER_MALE(1),
    GENDER_FEMALE(2);

    companion object {
        /**
         * Only 1 and 2 get their own constants; any other code maps to GENDER_UNINIT, so 0, -1 and
         * 5 all give the same result.
         */
        fun toGender(gender: Int): EnumUserGender {
            return when (gender) {
                GENDER_FEMALE.value -> GENDER_FEMALE
                GENDER_MALE.value -> GENDER_MALE
                else -> GENDER_UNINIT
            }
        }

        /**
         * Takes the raw int, not the enum, so callers can pass a stored code directly; 0 and
         * unrecognised codes both yield "unknown".
         */
        fun toGenderString(gender: Int): String {
            return when (gender) {
                GENDER_FEMALE.value -> "female"
                GENDER_MALE.value -> "male"
                else -> "unknown"
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<EnumUserGender> {
            override fun createFromParcel(parcel: Parcel): EnumUserGender {
                // valueOf throws IllegalArgumentException for a name outside the three constants,
                // and !! throws when the string is null.
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<EnumUserGender?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }
}
