/*
 * Pumps every value of upstream into a ProducerScope. The anonymous collector turns each emit into
 * a suspending scope.send, so a full channel pauses upstream collection until room appears.
 * sendAllTo returns whatever upstream.collect returns.
 */
package app.scope.flow

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import stream.Flow
import stream.FlowCollector

/** A channel-backed flow: [sendAllTo] sends each value of [upstream] into the producer scope. */
class ChannelBackedFlow(@JvmField val upstream: Flow) {
    fun sendAllTo(scope: ProducerScope<Any?>, continuation: Continuation<Any?>): Any? =
        upstream.collect(object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>): Any? =
                callSuspend(continuation) { scope.send(value) }
        }, continuation)
}
