// Stand-in for the coroutine library's Job, Deferred, CompletableDeferred and builders (kotlinx.coroutines does the work), and the camera pipeline's serial actor and block argument.
package job

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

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

    fun delay(millis: Long, continuation: Continuation<Any?>): Any? = callSuspend(continuation) { kotlinx.coroutines.delay(millis) }

    fun ensureActive(context: CoroutineContext) = context.ensureActive()

    /** async in [scope]; [mask] bits 1 and 2 leave the context and the start at their defaults. */
    fun async(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: Function2<Any?, Any?, Any?>, mask: Int): Deferred =
        Deferred(
            scope.async(
                if (mask and 1 != 0) EmptyCoroutineContext else context!!,
                if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!,
            ) { runHandMade { block.invoke(this, it) } }
        )

    fun cancel(job: kotlinx.coroutines.Job) = job.cancel()

    fun awaitAll(deferreds: Collection<*>, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { deferreds.map { (it as Deferred).deferred }.awaitAll() }

    /** coroutineScope { block } for the frame in [coroutine]; [receiver] and [rethrow] are kotlinx's own there. */
    fun coroutineScope(coroutine: ScopeCoroutine, rethrow: Boolean, receiver: Any?, block: Function2<Any?, Any?, Any?>): Any? =
        callSuspend(coroutine.continuation) { coroutineScope { runHandMade { block.invoke(this, it) } } }
}

/** The frame that coroutineScope { } resumes. */
class ScopeCoroutine(@JvmField val continuation: Continuation<Any?>, context: CoroutineContext)

/** Deferred propagation: the target completes as the source does. */
object Deferreds {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun propagate(source: Deferred, target: CompletableDeferred) {
        source.deferred.invokeOnCompletion { cause ->
            if (cause == null) target.completable.complete(source.deferred.getCompleted())
            else target.completable.completeExceptionally(cause)
        }
    }
}

/** The argument [value] that an async block is called with. */
class BlockArgument(@JvmField val value: Any?)

/** A serial actor: its [scope], the [action] run per message, the message [channel] and the [pendingCount] holder. */
class SerialActor(@JvmField val scope: Any?, @JvmField val action: Any?, @JvmField val channel: Any?, @JvmField val pendingCount: Any?)

/** The holder of a serial actor's pending-message [count]. */
class PendingCount(@JvmField val count: Any?)
