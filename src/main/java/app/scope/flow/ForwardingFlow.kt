/*
 * Delegates collect to upstream with the same collector and continuation, so values and any
 * suspension pass through unchanged and no frame is added.
 */
package app.scope.flow

import kotlin.coroutines.Continuation
import stream.Flow
import stream.FlowCollector

/** A flow that collects its [upstream] into the downstream collector. */
class ForwardingFlow(@JvmField val upstream: Flow) : Flow {
    override fun collect(collector: FlowCollector, continuation: Continuation<Any?>): Any? = upstream.collect(collector, continuation)
}
