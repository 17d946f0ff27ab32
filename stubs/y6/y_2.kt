// Stand-in for the coroutine library's builders and helpers (delay, ensureActive, async, cancel, awaitAll); kotlinx.coroutines does the work.
package y6

import coroutine.callSuspend
import coroutine.runHandMade
import job.Deferred
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object y_2 {
    fun f(millis: Long, continuation: Continuation<Any?>): Any? = callSuspend(continuation) { delay(millis) }

    fun g(context: CoroutineContext) = context.ensureActive()

    /** async in [scope]; [mask] bits 1 and 2 leave the context and the start at their defaults. */
    fun c(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: Function2<Any?, Any?, Any?>, mask: Int): Deferred =
        Deferred(
            scope.async(
                if (mask and 1 != 0) EmptyCoroutineContext else context!!,
                if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!,
            ) { runHandMade { block.invoke(this, it) } }
        )

    fun d(job: kotlinx.coroutines.Job) = job.cancel()

    fun o(deferreds: Collection<*>, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { deferreds.map { (it as Deferred).deferred }.awaitAll() }
}
