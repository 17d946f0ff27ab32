// Stand-in for the coroutine library's Flow and FlowCollector, in the hand-made calling convention.
package stream

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation

interface FlowCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

interface Flow {
    fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any?
}

/** A kotlinx flow seen as a [Flow]. */
class FlowAdapter(private val flow: kotlinx.coroutines.flow.Flow<Any?>) : Flow {
    override fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { flow.collect { value -> runHandMade { collector.emit(value, it) } } }
}
