// Stand-in for the coroutine library's ProducerScope (short name); wraps a kotlinx producer scope by delegation.
package a7

import kotlinx.coroutines.channels.ProducerScope

class x_2(@JvmField val producer: ProducerScope<Any?>) : ProducerScope<Any?> by producer
