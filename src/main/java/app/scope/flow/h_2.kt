package app.scope.flow

import kotlin.coroutines.Continuation
import stream.Flow
import stream.FlowCollector

/** A flow operator: [d] collects its [upstream] into the downstream collector. */
class h_2(@JvmField val upstream: Flow) {
    fun d(collector: FlowCollector, continuation: Continuation<Any?>): Any? = upstream.collect(collector, continuation)
}
