// Stand-in for the camera pipeline's use-case camera and its UseCaseSurfaceManager.
package q

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import job.CompletableDeferred
import job.Job

class g1_2(@JvmField val a: Session, @JvmField val i: Lazy<c2_2>, private val name: String) {
    override fun toString() = name

    /** The camera's session: its executor, and whether closing must still release it. */
    class Session(private val executor: Executor, owned: Boolean) {
        @JvmField val e = Once(owned)

        fun a(): Executor = executor
    }

    class Once(set: Boolean) {
        private val flag = AtomicBoolean(set)

        fun a(): Boolean = flag.getAndSet(false)
    }
}

/** The surface manager: a pending setup [f], the surfaces' work [c], the configuration [h], the stop job [i]. */
class c2_2(@JvmField var f: Job?, @JvmField val c: Job, @JvmField var h: Any?) {
    @JvmField val e = Any()
    @JvmField var i: CompletableDeferred? = null

    /** Stops the surfaces and completes the stop job. */
    fun e() {
        synchronized(e) { i!!.completable.complete(Unit) }
    }
}
