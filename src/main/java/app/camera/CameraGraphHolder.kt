/*
 * Keeps the graph context for focus and metering requests. canceledResult lives in the companion,
 * so every holder shares one already-completed Deferred that callers can compare by identity.
 */
package app.camera

import graph.CameraGraph
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** Holds the camera graph that the focus and metering requests run on. */
class CameraGraphHolder(val graphContext: CameraGraph.Context) {
    companion object {
        /** The shared result of an operation that could not acquire a session. */
        val canceledResult: Deferred<CameraGraph.Status> = CompletableDeferred(CameraGraph.Status.CANCELLED)
    }
}
