// Stand-in for the coroutine library's Flow and FlowCollector (short names of stream.Flow and stream.FlowCollector).
package b7

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import stream.Flow
import stream.FlowCollector

interface h_2 : FlowCollector {
    fun a(value: Any?, continuation: Continuation<Any?>): Any? = emit(value, continuation)
}

interface g_2 : Flow {
    fun H(collector: h_2, continuation: Continuation<Any?>): Any? = collect(collector, continuation)
}

/** A kotlinx flow seen as a [g_2]. */
class FlowAdapter(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : g_2 {
    override fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { flow.collect { value -> runHandMade { collector.emit(value, it) } } }
}
