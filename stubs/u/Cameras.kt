// Stand-in for the camera pipeline's camera-list source (d1_2), availability callbacks (i0_2, v0_2).
package u

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import inject.ValueProvider
import kotlinx.coroutines.channels.ProducerScope

/** The camera list of the manager from [a], queried by [d] and cached in [g] under [f]; [b] gives the Handler. */
class d1_2(@JvmField val a: ValueProvider, @JvmField val b: w.l_2) {
    @JvmField val f = Any()
    @JvmField var g: List<String>? = null

    fun d(): List<String>? {
        val list = try {
            (a.get() as CameraManager).cameraIdList.toList()
        } catch (e: CameraAccessException) {
            return null
        }
        synchronized(f) { g = list }
        return list
    }

    companion object {
        fun e(scope: ProducerScope<Any?>, list: List<String>) {
            scope.trySend(list)
        }
    }
}

/** Sends each availability change into the producer as (camera id, available). */
class i0_2(private val scope: ProducerScope<Any?>) : CameraManager.AvailabilityCallback() {
    override fun onCameraAvailable(cameraId: String) {
        scope.trySend(cameraId to true)
    }

    override fun onCameraUnavailable(cameraId: String) {
        scope.trySend(cameraId to false)
    }
}

/** On each availability change, sends the camera list read again into the producer. */
class v0_2 private constructor(private val scope: ProducerScope<Any?>, private val query: () -> List<String>?) :
    CameraManager.AvailabilityCallback() {
    constructor(scope: ProducerScope<Any?>, cameras: w0_2) : this(scope, { cameras.V.cameraIdList.toList() })

    constructor(cameras: d1_2, scope: ProducerScope<Any?>) : this(scope, cameras::d)

    override fun onCameraAvailable(cameraId: String) = changed()

    override fun onCameraUnavailable(cameraId: String) = changed()

    private fun changed() {
        query()?.let { scope.trySend(it) }
    }
}
