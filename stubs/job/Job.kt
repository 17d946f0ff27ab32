// Stand-in for the coroutine library's Job, Deferred, CompletableDeferred and launch; kotlinx.coroutines does the work.
package job

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

open class Job(@JvmField val job: kotlinx.coroutines.Job) {
    fun cancel(cause: CancellationException? = null) = job.cancel(cause)

    fun join(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { job.join() }
}

open class Deferred(@JvmField val deferred: kotlinx.coroutines.Deferred<Any?>) : Job(deferred)

class CompletableDeferred(
    @JvmField val completable: kotlinx.coroutines.CompletableDeferred<Any?> = kotlinx.coroutines.CompletableDeferred(),
) : Deferred(completable)

object Builders {
    /** Launches [block] in [scope]; [defaults] marks the arguments left at their defaults (the context). */
    fun launch(scope: CoroutineScope?, start: CoroutineStart, block: Function2<Any?, Any?, Any?>, defaults: Int): Job =
        Job(scope!!.launch(start = start) { runHandMade { block.invoke(this, it) } })
}
