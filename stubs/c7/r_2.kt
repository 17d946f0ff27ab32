// Stand-in for the coroutine library's no-op flow collector.
package c7

import kotlin.coroutines.Continuation
import stream.FlowCollector

object r_2 {
    @JvmField val T: FlowCollector = object : FlowCollector {
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = Unit
    }
}
