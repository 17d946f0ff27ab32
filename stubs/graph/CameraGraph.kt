// Stand-in for the camera pipeline's graph, which drives a camera device: sessions record 3A locks and metering regions.
package graph

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

class CameraGraph {
    enum class Status { OK, CANCELLED }

    class Context(@JvmField val graph: CameraGraph)

    class Session : AutoCloseable {
        var locked3A = true
        var afRegions: List<Any?> = emptyList()
        var aeRegions: List<Any?> = emptyList()
        var awbRegions: List<Any?> = emptyList()

        fun unlock(frameLimit: Long): Deferred<Status> {
            locked3A = false
            return CompletableDeferred(Status.OK)
        }

        override fun close() {}
    }

    @Volatile var closed = false
    val session = Session()

    /**
     * This hands back the one shared session at once, even while it is still held, whereas the
     * camera pipeline's acquireSession suspends until the previous session is closed.
     */
    suspend fun acquireSession(): Session {
        if (closed) throw CancellationException("The camera graph is closed")
        return session
    }
}
