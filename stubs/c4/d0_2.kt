// Stand-in for the coroutine library's awaitClose; kotlinx's awaitClose on the unwrapped producer scope does the work.
package c4

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

object d0_2 {
    fun a(scope: ProducerScope<Any?>, closer: () -> Unit, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { scope.awaitClose(closer) }
}
