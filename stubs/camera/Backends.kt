// Stand-in for the camera pipeline's camera backends, the Camera2 backend and the suspend lambdas of its shutdown.
package camera

import android.hardware.camera2.CameraCharacteristics
import app.scope.flow.CameraCoroutine
import common.ResultUtil
import coroutine.SuspendLambda
import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import processor.PruningProcessingQueue
import session.FeatureCombination
import session.SupportResult

interface CameraBackend

/** The camera backends: [backendsById] and the [defaultBackend]. */
class CameraBackends(@JvmField val backendsById: Map<*, *>, @JvmField val defaultBackend: CameraBackend?)

/** The Camera2 backend: the scope its work runs in, the job of that work, and its camera's characteristics. */
class Camera2Backend(@JvmField val scope: Scope, @JvmField val work: Work, private val camera: CameraCharacteristics? = null) : CameraBackend {
    class Scope(@JvmField val coroutineScope: CoroutineScope)

    class Work(@JvmField val job: kotlinx.coroutines.Job)

    /**
     * Feature-combination check, run on the backend's scope: 1 when the camera's stream configuration
     * map offers every output's size for its format, 2 when not, 0 (unknown) without that map.
     */
    fun querySupport(config: FeatureCombination.SessionConfig, continuation: Continuation<Any?>): Any? = callSuspend(continuation) {
        scope.coroutineScope.async {
            val map = camera?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputs = config.streams.flatMap { it.outputs }
            SupportResult(if (map == null) 0 else if (outputs.all { map.getOutputSizes(it.format)?.contains(it.size) == true }) 1 else 2)
        }.await()
    }
}

/** The suspend lambdas of closing: a backend's shutdown (kind 11) and the processing queue's (kind 14). */
class ShutdownLambda(private val owner: Any?, completion: Continuation<Any?>?, private val kind: Int) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var scope: CoroutineScope? = null
    private var started = false

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p2 as Continuation<Any?>, p1) as ShutdownLambda).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = ShutdownLambda(owner, completion, kind).also { it.scope = value as CoroutineScope }

    /** Kind 11 waits for the backend's work to stop; kind 14 has each pending item processed, in order. */
    override fun invokeSuspend(result: Any?): Any? {
        ResultUtil.throwOnFailure(result)
        if (started) return Unit
        started = true
        return callSuspend(this) {
            if (kind == 11) {
                (owner as Camera2Backend).work.job.join()
            } else {
                val queue = owner as PruningProcessingQueue
                while (queue.pending.isNotEmpty()) {
                    val item = queue.pending.removeAt(0)
                    runHandMade { CameraCoroutine(queue, item, it).invoke(scope, it) }
                }
            }
        }
    }
}
