// Stand-in for the coroutine library's Channel (short name of channel.Channel); A is receive.
package a7

import kotlin.coroutines.Continuation


open class i_2(kotlinxChannel: kotlinx.coroutines.channels.Channel<Any?>) : channel.Channel(kotlinxChannel) {
    fun A(continuation: Continuation<Any?>): Any? = receive(continuation)
}
