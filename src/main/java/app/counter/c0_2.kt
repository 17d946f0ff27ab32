package app.counter

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel

/** A target that owns a channel of [n0_2] items with room for [capacity] of them. */
class c0_2(capacity: Int) {
    @JvmField val channel = Channel<n0_2>(capacity)

    companion object {
        /** Sends [item] into the target's channel, suspending while it is full. */
        fun b(target: c0_2, item: n0_2, continuation: Continuation<Any?>): Any? =
            callSuspend(continuation) { target.channel.send(item) }
    }
}
