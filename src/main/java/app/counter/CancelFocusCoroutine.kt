/*
 * Runs one of two suspend paths chosen by variant, casting owner to the type that path needs.
 * Variant 0 loads the control session's result with the flag set and pairs it with true, reporting
 * any throwable as an ErrorResult carrying the current counter. Other variants unlock the camera
 * graph session, wait for that, then reset focus, exposure and white-balance metering to the
 * default regions.
 */
package app.counter

import android.util.Log
import app.camera.CameraGraphHolder
import metering.DefaultMeteringRegions
import metering.MeteringUpdater
import java.util.concurrent.CancellationException

class CancelFocusCoroutine(private val owner: Any, private val variant: Int) {
    suspend fun execute(): Any? =
        when (variant) {
            0 -> {
                val controlSession = owner as ControlSession
                val result = try {
                    ControlSession.loadResult(controlSession, true)
                } catch (e: Throwable) {
                    ErrorResult(e, controlSession.counter().current())
                }
                Pair(result, true)
            }
            else -> {
                val holder = owner as CameraGraphHolder
                if (Log.isLoggable("CXCP", Log.DEBUG))
                    Log.d("CXCP", "UseCaseCameraRequestControlImpl#cancelFocusAndMeteringAsync")
                // Acquiring the session may be cancelled; both steps then fall back to the shared result.
                val unlocked = try {
                    // use closes each session when its block ends, so the second step acquires a
                    // fresh one.
                    holder.graphContext.graph.acquireSession().use { session ->
                        session.unlock(0L)
                    }
                } catch (cce: CancellationException) {
                    if (Log.isLoggable("CXCP", Log.DEBUG))
                        Log.d("CXCP", "Cannot acquire the CameraGraph.Session", cce)
                    CameraGraphHolder.canceledResult
                }
                // Suspends until the unlock settles, so metering is reset only after it.
                unlocked.await()
                // The value of this try, either the update result or canceledResult, is what
                // execute returns for this variant.
                try {
                    holder.graphContext.graph.acquireSession().use { session ->
                        val defaultRegions = DefaultMeteringRegions.regions
                        MeteringUpdater.updateRegions(
                            session = session,
                            afRegions = defaultRegions.toList(),
                            aeRegions = defaultRegions.asList(),
                            awbRegions = defaultRegions.asList(),
                        )
                    }
                } catch (cce: CancellationException) {
                    if (Log.isLoggable("CXCP", Log.DEBUG))
                        Log.d("CXCP", "Cannot acquire the CameraGraph.Session", cce)
                    CameraGraphHolder.canceledResult
                }
            }
        }
}
