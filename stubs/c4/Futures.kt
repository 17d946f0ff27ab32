// Stand-in for the coroutine library's future helpers: a direct executor, awaiting a future, the coroutineScope start.
package c4

import coroutine.callSuspend
import coroutine.runHandMade
import futures.ListenableFuture
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import java.util.concurrent.Executor

object ja {
    fun a(): Executor = Executor { it.run() }
}

object dd {
    fun a(future: ListenableFuture, continuation: Continuation<Any?>): Any? = callSuspend(continuation) { future.await() }
}

object j9 {
    /** coroutineScope { block } for the frame in [coroutine]; [receiver] and [rethrow] are kotlinx's own there. */
    fun a(coroutine: y6.r1_2, rethrow: Boolean, receiver: Any?, block: Function2<Any?, Any?, Any?>): Any? =
        callSuspend(coroutine.uCont) { coroutineScope { runHandMade { block.invoke(this, it) } } }
}
