package camera.close

import camera.CameraListHolder
import kotlin.coroutines.Continuation
import stream.FlowCollector
import stream.LatestValueHolder


/** A collector that hands each value to its holder; [selector] picks the holder's kind (1, 3 or 4). */
class a0_2(private val selector: Int, private val holder: Any?) : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        when (selector) {
            1 -> (holder as LatestValueHolder).value = value
            3 -> (holder as CameraListHolder).value = value
            else -> (holder as LatestValueHolder).value = value
        }
        return Unit
    }
}
