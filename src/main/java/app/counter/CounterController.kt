/*
 * Keeps the shared count and an unbounded event queue that consumers read through Events as a
 * ReceiveChannel.
 */
package app.counter

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger

/** Holds the shared count and the queue of counter events. */
class CounterController {
    /**
     * The AtomicInteger is changed in place, so the StateFlow keeps the same object and collectors
     * are not told of count changes. If any other value type were stored, the cast in current()
     * would throw.
     */
    val counter = MutableStateFlow<Any>(AtomicInteger())
    val events = Events()

    fun state(): CounterController = this

    fun current(): Int = (counter.value as AtomicInteger).get()

    /**
     * Unlimited capacity means post's trySend never fails for lack of room; its result is not
     * checked.
     */
    class Events(private val channel: Channel<Any?> = Channel(Channel.UNLIMITED)) : ReceiveChannel<Any?> by channel {
        fun post(event: Any?) {
            channel.trySend(event)
        }
    }
}
