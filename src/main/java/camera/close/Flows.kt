/*
 * Finds the first flow value that a hand-made two-argument predicate accepts. kotlinx first throws
 * NoSuchElementException if the flow ends without a match, and a non-Boolean answer fails the
 * cast.
 */
package camera.close

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

object Flows {
    /** The first value of [flow] that [predicate] accepts. */
    fun first(flow: Flow<*>, predicate: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { flow.first { value -> runHandMade { predicate.invoke(value, it) } as Boolean } }
}
