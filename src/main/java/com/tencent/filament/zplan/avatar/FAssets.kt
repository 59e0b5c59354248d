package com.tencent.filament.zplan.avatar

/** The fassets that stand in for an empty slot. */
object FAssets {
    object Default {
        private const val HOST = "https://assets.example"

        /** What an avatar without trousers wears on its lower body. */
        fun emptyPantsFAsset(gender: Gender): String = "$HOST/fasset/${gender.fAssetGender.char}/EmptyPants.fasset"
    }
}
