// Stand-in for the coroutine library's Flow, FlowCollector and no-op collector, and the camera pipeline's fan-out and latest-value holder, in the hand-made calling convention.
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

object NoOpCollector : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = Unit
}

class FanOutItem

/** One item emitted into every collector of a list, in order. */
object FanOut {
    fun emitToAll(collectors: List<*>, item: FanOutItem, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { for (collector in collectors) runHandMade { (collector as FlowCollector).emit(item, it) } }
}

/** A holder that a flow keeps fed: the latest value. */
class LatestValueHolder {
    @Volatile @JvmField var value: Any? = null
}
