// Stand-in for the camera pipeline's camera states, cameras and their owners.
package u

import job.Job
import kotlinx.coroutines.flow.StateFlow

sealed class v1_2

object y1_2 : v1_2()

class x1_2(@JvmField val a: Any?) : v1_2()

class w1_2(@JvmField val i: Any?) : v1_2()

object f2_2 : v1_2()

/** A camera: its state flow [u_3]; [a] releases it. */
class h_2(@JvmField val u_3: StateFlow<v1_2>) {
    @Volatile var released = false

    fun a() {
        released = true
    }
}

/** The outcome of opening a camera; [mask] marks the argument left at its default. */
data class x2_2(val camera: h_2?, val error: Any?) {
    constructor(camera: h_2?, error: Any?, mask: Int) : this(camera, error)
}

/** An owner of camera [a] with the follow-up [d] to cancel once the camera is closed. */
class a_2(@JvmField val a: h_2, @JvmField val d: Job)

class e2_2(@JvmField val h: Job)
