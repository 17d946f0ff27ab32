// Stand-in for the camera library's future callback that hands a linked output to its processor.
package callback

import android.util.Log
import app.util.request.RequestHolder
import dual.SurfaceProcessor
import futures.FutureCallback
import processor.DualSurfaceOutput
import processor.SurfaceEdge
import java.util.concurrent.CancellationException

/** Kind 7, the only one used: the processor of [holder] receives the output. */
class DispatchingCallback(kind: Int, private val holder: RequestHolder, edge: SurfaceEdge) : FutureCallback {
    override fun onSuccess(result: Any?) {
        (holder.primary as SurfaceProcessor).onOutputSurface(result as DualSurfaceOutput)
    }

    override fun onFailure(t: Throwable) {
        if (t !is CancellationException) Log.w("DualSurfaceProcessorNode", "Failed to link output", t)
    }
}
