// Stand-in for the coroutine library's Channel (short name); receive A goes to a kotlinx channel.
package a7

import coroutine.callSuspend
import g6.c_2
import kotlinx.coroutines.channels.Channel

open class i_2(@JvmField val channel: Channel<Any?>) {
    fun A(continuation: c_2): Any? = callSuspend(continuation) { channel.receive() }
}
