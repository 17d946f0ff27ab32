// Stand-in for the camera pipeline's metering helpers: the default region and the region update.
package metering

import android.hardware.camera2.params.MeteringRectangle
import graph.CameraGraph
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object DefaultMeteringRegions {
    val regions: Array<MeteringRectangle> = arrayOf(MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE))
}

object MeteringUpdater {
    fun updateRegions(
        session: CameraGraph.Session,
        afRegions: List<MeteringRectangle>,
        aeRegions: List<MeteringRectangle>,
        awbRegions: List<MeteringRectangle>,
    ): Deferred<CameraGraph.Status> {
        session.afRegions = afRegions
        session.aeRegions = aeRegions
        session.awbRegions = awbRegions
        return CompletableDeferred(CameraGraph.Status.OK)
    }
}
