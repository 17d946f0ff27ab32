// Stand-in for the camera library's dual-camera output config and surface processor.
package dual

import android.graphics.Rect
import processor.DualSurfaceOutput

class DualOutConfig(@JvmField val primary: SideConfig, @JvmField val secondary: SideConfig)

/** One camera's side of a dual output. */
class SideConfig(@JvmField val cropRect: Rect, @JvmField val rotation: Int, @JvmField val mirroring: Boolean, @JvmField val format: Int)

interface SurfaceProcessor {
    fun onOutputSurface(output: DualSurfaceOutput)
}
