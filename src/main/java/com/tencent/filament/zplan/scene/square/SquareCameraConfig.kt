/*
 * Builds the fixed camera setup for the square scene. Exposure, a projection, a look-at pose and a
 * free-flight manipulator are combined into one CameraParams. Only the aspect ratio varies, and
 * getSquareAvatarCamera fixes it at 1.0.
 */
package com.tencent.filament.zplan.scene.square

import com.tencent.filament.zplan.avatar.CameraParams
import com.tencent.filament.zplan.avatar.Exposure
import com.tencent.filament.zplan.avatar.FovProjection
import com.tencent.filament.zplan.avatar.FreeFlight
import com.tencent.filament.zplan.avatar.LookAt
import com.tencent.filament.zplan.avatar.Manipulator
import com.tencent.filament.zplan.avatar.Orbit

object SquareCameraConfig {
    const val UE_SQUARE_CAMERA_LOCATION_X = 0.0f
    const val UE_SQUARE_CAMERA_LOCATION_Y = 1950.0f
    const val UE_SQUARE_CAMERA_LOCATION_Z = 980.0f

    const val UE_SQUARE_CAMERA_ROTATION_X = 0.0f
    const val UE_SQUARE_CAMERA_ROTATION_Y = -25.0f
    const val UE_SQUARE_CAMERA_ROTATION_Z = -90.0f

    // -25 degrees in radians
    const val CAMERA_START_PITCH = -0.43633232f

    const val UE_SQUARE_CAMERA_FOV = 5.0f

    fun getSquareAvatarCamera(): CameraParams {
        return getSquareCamera(1.0f)
    }

    /**
     * Each call creates new objects and arrays, and aspect goes only into the projection.
     */
    fun getSquareCamera(aspect: Float): CameraParams {
        val cameraExposure = Exposure(
            aperture = 16,
            shutterSpeed = 100.0,
            sensitivity = 0.008
        )
        // The near and far planes span 0.05 to 1000 units, a far-to-near ratio of 20000.
        val cameraProjection = FovProjection(
            cameraFov = UE_SQUARE_CAMERA_FOV,
            aspect = aspect,
            far = 1000.0f,
            near = 0.05f,
            fovDirection = "Vertical"
        )
        // Target minus eye is about (0, -0.4226, -0.9063), a unit vector tilted 25 degrees
        // downward. Up is perpendicular to it: the dot product is about 0.
        val cameraLookAt = LookAt(
            eye = floatArrayOf(1.1622908E-6f, 9.8f, 19.500002f),
            target = floatArrayOf(1.108270595154108E-6f, 9.377382f, 18.59369462324218f),
            up = floatArrayOf(-2.5190017E-8f, 0.9063078f, -0.42261833f)
        )
        // startElevation reuses CAMERA_START_PITCH, so the manipulator starts at the same downward
        // tilt as the look-at pose. Zero motionSpeed and inertia leave no built-in movement or
        // drift.
        val manipulator = Manipulator(
            manipulatorType = "FREE_FLIGHT",
            freeFlight = FreeFlight(
                startAltitude = 1.0f,
                startAzimuth = 1,
                startElevation = CAMERA_START_PITCH,
                motionSpeed = 0.0f,
                maxMoveSpeed = floatArrayOf(8.0E-5f, 6.0E-5f),
                inertia = 0.0f
            ),
            orbit = Orbit(
                maxRotateSpeed = floatArrayOf(0.1f)
            )
        )
        return CameraParams(
            cameraExposure = cameraExposure,
            cameraLookAt = cameraLookAt,
            cameraProjection = cameraProjection,
            manipulator = manipulator
        )
    }
}
