// Stand-in for the camera pipeline's graph session (z_2), stream (b0_2) and output (y0_2) configurations, query result (g0_2) and format names (l1_2).
package t

import android.graphics.ImageFormat
import android.util.Size
import java.util.concurrent.atomic.AtomicReference

/** The graph session: [a].w holds the current backends, [d] is set once it is closed (under lock [c]). */
class z_2(@JvmField val a: Context) {
    @JvmField val c = Any()
    @JvmField var d = false

    class Context(@JvmField val w: AtomicReference<Any?>)
}

class b0_2(@JvmField val a: List<y0_2>)

class y0_2(@JvmField val a: Size, @JvmField val b: Int, @JvmField val e: Long)

/** Result code: 1 supported, 2 unsupported, anything else unknown. */
class g0_2(@JvmField val a: Int)

object l1_2 {
    fun b(format: Int): String = when (format) {
        ImageFormat.YUV_420_888 -> "YUV_420_888"
        ImageFormat.JPEG -> "JPEG"
        ImageFormat.PRIVATE -> "PRIVATE"
        else -> "UNKNOWN($format)"
    }
}
