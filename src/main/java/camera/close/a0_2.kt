package camera.close

import kotlin.coroutines.Continuation
import stream.FlowCollector


/** A collector that hands each value to its holder; [selector] picks the holder's kind (1, 3 or 4). */
class a0_2(private val selector: Int, private val holder: Any?) : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        when (selector) {
            1 -> (holder as i1.a_2).value = value
            3 -> (holder as u.w0_2).value = value
            else -> (holder as u.b4_2).value = value
        }
        return Unit
    }
}
