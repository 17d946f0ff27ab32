// Stand-in for the camera pipeline's camera states, cameras, open results and the jobs tied to them.
package camera

import job.Job
import kotlinx.coroutines.flow.StateFlow

sealed class CameraState

object CameraStateOpen : CameraState()

class CameraStateClosing(@JvmField val cause: Any?) : CameraState()

class CameraStateClosed(@JvmField val cause: Any?) : CameraState()

object CameraStateUnopened : CameraState()

/** A camera: its state flow; [release] releases it. */
class CameraInstance(@JvmField val state: StateFlow<CameraState>) {
    @Volatile var released = false

    fun release() {
        released = true
    }
}

/** The outcome of opening a camera; [mask] marks the argument left at its default. */
data class OpenResult(val camera: CameraInstance?, val error: Any?) {
    constructor(camera: CameraInstance?, error: Any?, mask: Int) : this(camera, error)
}

/** A [camera] with the follow-up [job] to cancel once the camera is closed. */
class CameraFollowUp(@JvmField val camera: CameraInstance, @JvmField val job: Job)

/** A [job] that closing waits for. */
class JobHolder(@JvmField val job: Job)
