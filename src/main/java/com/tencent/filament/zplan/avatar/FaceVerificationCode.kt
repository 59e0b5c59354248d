/*
 * Outcomes of the face check, each with the int code that FAssetChecker's result carries.
 */
package com.tencent.filament.zplan.avatar

/** The outcome of FAssetChecker.verifyFace. */
enum class FaceVerificationCode(val code: Int) {
    PASSED(0),
    NO_GLTF(1),
    BROKEN_GLTF(2),
    MISSING_FILE(3);

    fun isPassed() = this == PASSED

    companion object {
        /**
         * Unknown codes read as MISSING_FILE.
         */
        fun toFaceVerificationCode(code: Int) = values().firstOrNull { it.code == code } ?: MISSING_FILE
    }
}
