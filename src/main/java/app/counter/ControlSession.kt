/*
 * Pairs a loader with a CounterController. loadValue calls the loader directly, while loadResult
 * can serialise calls through the session's own kotlinx Mutex. That Mutex is not reentrant, so a
 * loader must not take the same session's lock itself.
 */
package app.counter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Loads values through [loader], counting on the shared [controller]. */
class ControlSession(private val controller: CounterController, private val loader: suspend () -> Any?) {
    private val mutex = Mutex()

    fun counter(): CounterController = controller

    suspend fun loadValue(): Any? = loader()

    companion object {
        /** Runs the loader, holding the session's lock when [lock] is set. */
        suspend fun loadResult(owner: ControlSession, lock: Boolean): Any? =
            if (lock) owner.mutex.withLock { owner.loader() } else owner.loader()
    }
}
