package com.tencent.filament.zplan.bgplane

/** A background plane: its glTF, its image, whether the scene is dark and whether to hide its groups. */
data class Backdrop(val gltfPath: String, val imagePath: String, val isDark: Int, val hideDummy: Boolean)
