// Stand-in for the coroutine library's channel; kotlinx.coroutines does the work.
package channel

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * closeOrCancel ignores cancel and always closes; in kotlinx.coroutines, cancelling also drops
 * buffered elements, unlike close.
 */
open class Channel(@JvmField val channel: kotlinx.coroutines.channels.Channel<Any?>) {
    /** Unit when sent, a FailedResult when refused. */
    fun trySend(element: Any?): Any? =
        channel.trySend(element).let { if (it.isSuccess) Unit else FailedResult(it.exceptionOrNull()) }

    /** The element, or a FailedResult when nothing can be taken now. */
    fun tryReceive(): Any? =
        channel.tryReceive().let { if (it.isSuccess) it.getOrNull() else FailedResult(it.exceptionOrNull()) }

    /** Closes with [cause] (this code never asks to cancel); true only for the call that closed. */
    fun closeOrCancel(cause: Throwable?, cancel: Boolean): Boolean = channel.close(cause)

    fun receive(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { channel.receive() }
}

open class FailedResult(@JvmField val cause: Throwable?)

object ChannelResults {
    fun ensureValue(result: Any?): Any? =
        if (result is FailedResult) throw result.cause ?: IllegalStateException("No value") else result
}

object ProducerScopes {
    fun awaitClose(scope: ProducerScope<Any?>, closer: () -> Unit, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { scope.awaitClose(closer) }
}
