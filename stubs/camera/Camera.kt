// Stand-in for the camera library's dynamic range, instance provider and per-camera output transform.
package camera

import android.graphics.Rect
import android.util.Size
import impl.CameraSource

class DynamicRange

interface InstanceProvider {
    fun get(): Any?
}

/** How one camera's frames map into an output; a null camera means no camera transform. */
data class OutputTransform(
    val size: Size,
    val cropRect: Rect,
    val camera: CameraSource?,
    val rotation: Int,
    val mirroring: Boolean
)
