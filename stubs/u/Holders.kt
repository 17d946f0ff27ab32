// Stand-in for the camera pipeline's holders that a flow keeps fed (the latest value in each).
package u

import android.hardware.camera2.CameraManager
import stream.Flow

class b4_2 {
    @Volatile @JvmField var value: Any? = null
}

/** The camera holder: threads [T], manager [V] and the flow [c0] of its camera lists. */
class w0_2(@JvmField val T: w.l_2, @JvmField val V: CameraManager, @JvmField val c0: Flow) {
    @Volatile @JvmField var value: Any? = null
}
