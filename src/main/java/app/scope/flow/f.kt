package app.scope.flow

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import stream.Flow
import stream.FlowCollector

/** A channel-backed flow: [a] sends each value of [upstream] into the producer scope. */
class f(@JvmField val upstream: Flow) {
    fun a(scope: ProducerScope<Any?>, continuation: Continuation<Any?>): Any? =
        upstream.collect(object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>): Any? =
                callSuspend(continuation) { scope.send(value) }
        }, continuation)
}
