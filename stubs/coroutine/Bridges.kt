// Stand-in for the runtime's bridges between Kotlin suspend code and hand-made state machines.
package coroutine

import intrinsics.CoroutineSingletons
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Runs a Kotlin suspend block for a hand-made frame: its value, or the hand-made marker. */
fun callSuspend(completion: Continuation<Any?>, block: suspend () -> Any?): Any? {
    val value = block.startCoroutineUninterceptedOrReturn(completion)
    return if (value === COROUTINE_SUSPENDED) CoroutineSingletons.COROUTINE_SUSPENDED else value
}

/** Runs hand-made code inside a Kotlin suspend function, with the caller's continuation as completion. */
suspend fun runHandMade(body: (Continuation<Any?>) -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        val value = body(continuation)
        if (value === CoroutineSingletons.COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else value
    }
