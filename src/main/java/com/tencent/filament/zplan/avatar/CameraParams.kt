/*
 * Plain data holders nested under CameraParams: exposure settings, a look-at triple of vectors, a
 * field-of-view projection with its near and far planes, and a manipulator that carries both
 * free-flight and orbit settings beside a manipulatorType string.
 */
package com.tencent.filament.zplan.avatar

/** A camera for the renderer: exposure, where it looks from, its projection and how it moves. */
data class CameraParams(
    val cameraExposure: Exposure,
    val cameraLookAt: LookAt,
    val cameraProjection: FovProjection,
    val manipulator: Manipulator,
)

data class Exposure(val aperture: Int, val shutterSpeed: Double, val sensitivity: Double)

data class FovProjection(val cameraFov: Float, val aspect: Float, val far: Float, val near: Float, val fovDirection: String)

/**
 * As in any data class, these FloatArray fields are compared by reference in equals, not by
 * content.
 */
data class LookAt(val eye: FloatArray, val target: FloatArray, val up: FloatArray)

data class Manipulator(val manipulatorType: String, val freeFlight: FreeFlight, val orbit: Orbit)

data class FreeFlight(
    val startAltitude: Float,
    val startAzimuth: Int,
    val startElevation: Float,
    val motionSpeed: Float,
    val maxMoveSpeed: FloatArray,
    val inertia: Float,
)

data class Orbit(val maxRotateSpeed: FloatArray)
