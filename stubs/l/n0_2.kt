// Stand-in for the camera pipeline's close actions: each variant unregisters an availability callback.
package l

import android.hardware.camera2.CameraManager

class n0_2(private val selector: Int, private val a: Any?, private val b: Any?) : () -> Unit {
    fun b() {
        val manager = if (selector == 3) (a as u.w0_2).V else a as CameraManager
        manager.unregisterAvailabilityCallback(b as CameraManager.AvailabilityCallback)
    }

    override fun invoke() = b()
}
