// Stand-in for the coroutine library's no-op flow collector.
package c7

import kotlin.coroutines.Continuation

object r_2 {
    @JvmField val T: b7.h_2 = object : b7.h_2 {
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = Unit
    }
}
