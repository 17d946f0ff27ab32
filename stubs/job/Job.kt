// Stand-in for the coroutine library's Job, scope and launch; kotlinx.coroutines does the work.
package job

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
typealias CoroutineStart = kotlinx.coroutines.CoroutineStart

open class Job(@JvmField val job: kotlinx.coroutines.Job) {
    fun cancel(cause: CancellationException) = job.cancel(cause)

    fun join(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { job.join() }
}

object Builders {
    /** Launches [block] in [scope]; [defaults] marks the arguments left at their defaults (the context). */
    fun launch(scope: CoroutineScope?, start: CoroutineStart, block: Function2<Any?, Any?, Any?>, defaults: Int): Job =
        Job(scope!!.launch(start = start) { runHandMade { block.invoke(this, it) } })
}
