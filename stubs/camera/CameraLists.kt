// Stand-in for the camera pipeline's camera-list source, holder and monitor, and its availability callbacks.
package camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Handler
import inject.ValueProvider
import kotlinx.coroutines.channels.ProducerScope
import stream.Flow
import java.util.concurrent.Executor

/** The camera list of the manager from [managerProvider], cached in [cachedIds] under [lock]; [threads] give the Handler. */
class CameraIdSource(@JvmField val managerProvider: ValueProvider, @JvmField val threads: CameraThreads) {
    @JvmField val lock = Any()
    @JvmField var cachedIds: List<String>? = null

    fun queryCameraIds(): List<String>? {
        val list = try {
            (managerProvider.get() as CameraManager).cameraIdList.toList()
        } catch (e: CameraAccessException) {
            return null
        }
        synchronized(lock) { cachedIds = list }
        return list
    }

    companion object {
        fun send(scope: ProducerScope<Any?>, list: List<String>) {
            scope.trySend(list)
        }
    }
}

/** The camera-list holder: [threads], [manager] and the flow of its [cameraLists]; [value] is the latest list. */
class CameraListHolder(@JvmField val threads: CameraThreads, @JvmField val manager: CameraManager, @JvmField val cameraLists: Flow) {
    @Volatile @JvmField var value: Any? = null
}

/** The camera manager's provider and threads that the availability producer registers with. */
class AvailabilityMonitor(@JvmField val managerProvider: ValueProvider, @JvmField val threads: CameraThreads)

/** Sends each availability change into the producer as (camera id, available). */
class AvailabilitySender(private val scope: ProducerScope<Any?>) : CameraManager.AvailabilityCallback() {
    override fun onCameraAvailable(cameraId: String) {
        scope.trySend(cameraId to true)
    }

    override fun onCameraUnavailable(cameraId: String) {
        scope.trySend(cameraId to false)
    }
}

/** On each availability change, sends the camera list read again into the producer. */
class CameraListSender private constructor(private val scope: ProducerScope<Any?>, private val query: () -> List<String>?) :
    CameraManager.AvailabilityCallback() {
    constructor(scope: ProducerScope<Any?>, cameras: CameraListHolder) : this(scope, { cameras.manager.cameraIdList.toList() })

    constructor(cameras: CameraIdSource, scope: ProducerScope<Any?>) : this(scope, cameras::queryCameraIds)

    override fun onCameraAvailable(cameraId: String) = changed()

    override fun onCameraUnavailable(cameraId: String) = changed()

    private fun changed() {
        query()?.let { scope.trySend(it) }
    }
}

/** Unregisters an availability callback: [selector] 3 takes the manager from a [CameraListHolder], the others get it directly. */
class AvailabilityCloser(private val selector: Int, private val owner: Any?, private val callback: Any?) : () -> Unit {
    fun close() {
        val manager = if (selector == 3) (owner as CameraListHolder).manager else owner as CameraManager
        manager.unregisterAvailabilityCallback(callback as CameraManager.AvailabilityCallback)
    }

    override fun invoke() = close()
}

/** The camera threads: a lazy executor, a plain executor and the camera Handler. */
class CameraThreads(@JvmField val lazyExecutor: Lazy<Executor>, @JvmField val executor: Executor, private val handler: Handler?) {
    fun handler(): Handler? = handler
}
