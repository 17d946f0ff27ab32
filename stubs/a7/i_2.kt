// Stand-in for the coroutine library's Channel (short name of channel.Channel); A is receive.
package a7

import g6.c_2

open class i_2(kotlinxChannel: kotlinx.coroutines.channels.Channel<Any?>) : channel.Channel(kotlinxChannel) {
    fun A(continuation: c_2): Any? = receive(continuation)
}
