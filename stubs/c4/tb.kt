// Stand-in for the camera pipeline's fan-out: one item emitted into every collector of a list, in order.
package c4

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import stream.FlowCollector

object tb {
    fun a(items: List<*>, item: p1.j_2, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { for (collector in items) runHandMade { (collector as FlowCollector).emit(item, it) } }
}
