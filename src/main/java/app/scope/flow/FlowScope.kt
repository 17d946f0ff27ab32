/*
 * Runs the whole collection inside coroutineScope. The transforms that ScopedFlowLambda starts per
 * source value are therefore children of that scope, and collect returns only after all of them
 * finish or are cancelled.
 */
package app.scope.flow

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.coroutineScope
import stream.Flow
import stream.FlowCollector

/** A flow that runs [transform] for each value of [source], cancelling the transform of the previous value. */
class FlowScope(@JvmField val source: Flow, @JvmField val transform: Any?) : Flow {
    override fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) {
            coroutineScope { runHandMade { ScopedFlowLambda(this@FlowScope, collector, null).invoke(this, it) } }
        }
}
