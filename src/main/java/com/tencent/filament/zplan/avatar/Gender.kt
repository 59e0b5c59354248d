package com.tencent.filament.zplan.avatar

/** The gender that a URL template serves; [fAssetGender] names it in fasset tags and paths. */
enum class Gender(val fAssetGender: FAssetGender) {
    MALE(FAssetGender.MALE),
    FEMALE(FAssetGender.FEMALE),
}

enum class FAssetGender(val char: String) {
    MALE("M"),
    FEMALE("F"),
}
