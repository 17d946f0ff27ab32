// Stand-in for the camera pipeline's suspend lambdas of a backend's shutdown (kind 11) and of the processing queue (kind 14).
package a7

import app.scope.flow.CameraCoroutine
import common.ResultUtil
import coroutine.SuspendLambda
import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class r_2(private val owner: Any?, completion: Continuation<Any?>?, private val kind: Int) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var scope: CoroutineScope? = null
    private var started = false

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p2 as Continuation<Any?>, p1) as r_2).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = r_2(owner, completion, kind).also { it.scope = value as CoroutineScope }

    /** Kind 11 waits for the backend's work to stop; kind 14 has each pending item processed, in order. */
    override fun invokeSuspend(result: Any?): Any? {
        ResultUtil.throwOnFailure(result)
        if (started) return Unit
        started = true
        return callSuspend(this) {
            if (kind == 11) {
                (owner as u.h0_2).b.e.join()
            } else {
                val queue = owner as b3.a_2
                while (queue.pending.isNotEmpty()) {
                    val item = queue.pending.removeAt(0)
                    runHandMade { CameraCoroutine(queue, item, it).invoke(scope, it) }
                }
            }
        }
    }
}
