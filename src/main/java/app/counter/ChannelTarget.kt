/*
 * Wraps a kotlinx Channel of the given capacity. With capacity 0 (RENDEZVOUS), send completes only
 * once a receiver takes the item, and CameraCoroutineTest relies on that.
 */
package app.counter

import coroutine.callSuspend
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel

/** A target that owns a channel of [ChannelItem] items with room for [capacity] of them. */
class ChannelTarget(capacity: Int) {
    @JvmField val channel = Channel<ChannelItem>(capacity)

    companion object {
        /** Sends [item] into the target's channel, suspending while it is full. */
        fun send(target: ChannelTarget, item: ChannelItem, continuation: Continuation<Any?>): Any? =
            callSuspend(continuation) { target.channel.send(item) }
    }
}
