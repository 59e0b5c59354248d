package com.tencent.filament.zplan.avatar.model

import java.io.File

/**
 * What the renderer needs to boot: the shader folder, the indirect light (ktx), the kawaii
 * config (json) and the LUT texture (png).
 */
data class BootResourceModel(
    val shaderDir: String?,
    val indirectLightPath: String,
    val kawaiiPath: String,
    val lutTexturePath: String,
) {
    var downloadFromNet = false
    var useCache = false

    /** A cached model is valid while its files are still on disk. */
    fun isValid(): Boolean =
        listOf(shaderDir.orEmpty(), indirectLightPath, kawaiiPath, lutTexturePath).all { File(it).exists() }
}
