// Stand-in for the coroutine library's Flow and FlowCollector, in the hand-made calling convention.
package stream

import kotlin.coroutines.Continuation


interface FlowCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

interface Flow {
    fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any?
}
