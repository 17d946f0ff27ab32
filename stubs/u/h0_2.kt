// Stand-in for the camera pipeline's Camera2Backend: the scope its work runs in, the job of that work, and its camera's characteristics.
package u

import android.hardware.camera2.CameraCharacteristics
import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class h0_2(@JvmField val a: Scope, @JvmField val b: Work, private val camera: CameraCharacteristics? = null) : t.e_2 {
    class Scope(@JvmField val a: CoroutineScope)

    class Work(@JvmField val e: kotlinx.coroutines.Job)

    /**
     * Feature-combination check, run on the backend's scope: 1 when the camera's stream configuration
     * map offers every output's size for its format, 2 when not, 0 (unknown) without that map.
     */
    fun a(config: q.i_2.Config, continuation: Continuation<Any?>): Any? = callSuspend(continuation) {
        a.a.async {
            val map = camera?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputs = config.b.flatMap { it.a }
            t.g0_2(if (map == null) 0 else if (outputs.all { map.getOutputSizes(it.b)?.contains(it.a) == true }) 1 else 2)
        }.await()
    }
}
