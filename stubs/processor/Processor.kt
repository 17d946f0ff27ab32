// Stand-in for the camera library's surface edge and the function that builds a dual-surface output.
package processor

import android.util.Size
import android.view.Surface
import camera.OutputTransform
import futures.AsyncFunction
import futures.ListenableFuture

class StreamSpec(@JvmField val resolution: Size)

/** A surface supplied later, through [provide]. */
class SettableSurface {
    private val future = ListenableFuture()

    fun getSurface(): ListenableFuture = future

    fun provide(surface: Surface) = future.complete(surface)
}

class SurfaceEdge(@JvmField val streamSpec: StreamSpec, @JvmField val hasCameraTransform: Boolean) {
    @JvmField var linked = false
    @JvmField var closed = false
    @JvmField val settableSurface = SettableSurface()

    fun checkNotClosed() = check(!closed) { "Edge is already closed." }
}

data class DualSurfaceOutput(
    val surface: Surface,
    val format: Int,
    val size: Size,
    val primaryTransform: OutputTransform,
    val secondaryTransform: OutputTransform
)

class LinkTransformFunction(
    private val edge: SurfaceEdge,
    surface: SettableSurface,
    private val format: Int,
    private val primary: OutputTransform,
    private val secondary: OutputTransform
) : AsyncFunction {
    override fun apply(input: Any?): ListenableFuture = ListenableFuture().apply {
        if (edge.closed) completeExceptionally(IllegalStateException("Edge is already closed."))
        else complete(DualSurfaceOutput(input as Surface, format, edge.streamSpec.resolution, primary, secondary))
    }
}
