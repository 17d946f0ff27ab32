// Stand-in for the camera pipeline's use-case camera, its surface manager, a delayed-release controller and releasable parts.
package camera

import job.CompletableDeferred
import job.Job
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class UseCaseCamera(@JvmField val session: Session, @JvmField val surfaceManager: Lazy<UseCaseSurfaceManager>, private val name: String) {
    override fun toString() = name

    /** The camera's session: its executor, and whether closing must still release it. */
    class Session(private val executor: Executor, owned: Boolean) {
        @JvmField val releaseExecutor = Once(owned)

        fun executor(): Executor = executor
    }

    class Once(set: Boolean) {
        private val flag = AtomicBoolean(set)

        fun take(): Boolean = flag.getAndSet(false)
    }
}

/** The surface manager: a pending [setupJob], the surfaces' [surfacesJob], the [configuration], the [stopJob]. */
class UseCaseSurfaceManager(@JvmField var setupJob: Job?, @JvmField val surfacesJob: Job, @JvmField var configuration: Any?) {
    @JvmField val lock = Any()
    @JvmField var stopJob: CompletableDeferred? = null

    /** Stops the surfaces and completes the stop job. */
    fun stop() {
        synchronized(lock) { stopJob!!.completable.complete(Unit) }
    }
}

/** A controller released once unused: its [useCount], [released] flag, [pendingRelease] and [releaseAction]. */
class DelayedReleaseController(@JvmField var useCount: Int, @JvmField val releaseAction: Any?) {
    @JvmField val lock = Any()
    @JvmField var released = false
    @JvmField var pendingRelease: Any? = null
}

/** Two parts released in order. */
class ReleasablePair(@JvmField val first: Releasable?, @JvmField val second: Releasable?) {
    class Releasable(private val action: () -> Unit) {
        fun release() = action()
    }
}
