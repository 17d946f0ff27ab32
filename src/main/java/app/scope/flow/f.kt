package app.scope.flow

import continuation.Continuation
import coroutine.callSuspend
import stream.Flow
import stream.FlowCollector

/** A channel-backed flow: [a] sends each value of [upstream] into the producer scope. */
class f(@JvmField val upstream: Flow) {
    fun a(scope: a7.x_2, continuation: Continuation): Any? =
        upstream.collect(object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation): Any? =
                callSuspend(continuation) { scope.send(value) }
        }, continuation)
}
