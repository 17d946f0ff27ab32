// Stand-in for the camera library's camera source, surface endpoint and surface output config.
package impl

import camera.DynamicRange

interface CameraSource

class SurfaceEndpoint

data class SurfaceOutputConfig(
    val surface: SurfaceEndpoint?,
    val sharedSurfaces: List<*>?,
    val mirrorMode: Int?,
    val surfaceGroupId: Int?,
    val dynamicRange: DynamicRange?
)
