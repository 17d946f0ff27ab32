package camera.close

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

object m0_2 {
    /** The first value of [flow] that [predicate] accepts. */
    fun i(flow: Flow<*>, predicate: p6.p_2, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { flow.first { value -> runHandMade { predicate.f(value, it) } as Boolean } }
}
