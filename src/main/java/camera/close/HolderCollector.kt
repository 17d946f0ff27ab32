/*
 * Stores each emitted value into its holder without suspending, so the holder only ever has the
 * latest value. Selector 3 expects a CameraListHolder and any other selector a LatestValueHolder;
 * a mismatched holder fails the cast.
 */
package camera.close

import camera.CameraListHolder
import kotlin.coroutines.Continuation
import stream.FlowCollector
import stream.LatestValueHolder

/** A collector that hands each value to its holder: a [CameraListHolder] for [selector] 3, else a [LatestValueHolder]. */
class HolderCollector(private val selector: Int, private val holder: Any?) : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        if (selector == 3) (holder as CameraListHolder).value = value else (holder as LatestValueHolder).value = value
        return Unit
    }
}
