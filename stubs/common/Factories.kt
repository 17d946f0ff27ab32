// Stand-in for the coroutine library's atomic and channel factories; kotlinx.coroutines does the work.
package common

import channel.Channel
import kotlinx.coroutines.channels.BufferOverflow
import java.util.concurrent.atomic.AtomicBoolean

object AtomicFactory {
    fun atomic(initial: Boolean): AtomicBoolean = AtomicBoolean(initial)
}

object ChannelFactory {
    /** [mask] bits 1, 2 and 4 leave the capacity, the overflow and the handler at their defaults. */
    fun create(capacity: Int, onBufferOverflow: BufferOverflow?, onUndeliveredElement: Function1<Any?, Any?>?, mask: Int): Channel {
        val handler = if (mask and 4 != 0) null else onUndeliveredElement
        val onUndelivered: ((Any?) -> Unit)? = handler?.let { h -> { e -> h.invoke(e) } }
        return Channel(
            kotlinx.coroutines.channels.Channel(
                if (mask and 1 != 0) kotlinx.coroutines.channels.Channel.RENDEZVOUS else capacity,
                if (mask and 2 != 0) BufferOverflow.SUSPEND else onBufferOverflow!!,
                onUndelivered
            )
        )
    }
}
