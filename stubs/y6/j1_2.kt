// Stand-in for the coroutine library's Job, Deferred and CompletableDeferred (short names); kotlinx.coroutines does the work.
package y6

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

open class j1_2(job: kotlinx.coroutines.Job) : job.Job(job) {
    fun u(continuation: Continuation<Any?>): Any? = join(continuation)

    fun b(cause: CancellationException? = null) = job.cancel(cause)
}

typealias c0_2 = j1_2

open class b0_2(@JvmField val deferred: Deferred<Any?>) : j1_2(deferred)

class n_2(@JvmField val completable: CompletableDeferred<Any?> = CompletableDeferred()) : b0_2(completable)
