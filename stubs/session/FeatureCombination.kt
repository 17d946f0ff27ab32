// Stand-in for the camera pipeline's feature-combination query: the graph session, the session configuration, its streams and outputs, the result and format names.
package session

import android.graphics.ImageFormat
import android.util.Size
import java.util.concurrent.atomic.AtomicReference

/** The query's [graphSession]. */
class FeatureCombinationQuery(@JvmField val graphSession: Any?)

/** The feature combination asked about: its session [config]. */
class FeatureCombination(@JvmField val config: SessionConfig) {
    class SessionConfig(@JvmField val streams: List<StreamConfig>, @JvmField val sessionParameters: Map<*, *>)
}

/** The graph session: [context] holds the current backends, [closed] is set once it is closed (under [lock]). */
class GraphSession(@JvmField val context: Context) {
    @JvmField val lock = Any()
    @JvmField var closed = false

    class Context(@JvmField val backends: AtomicReference<Any?>)
}

class StreamConfig(@JvmField val outputs: List<OutputStreamConfig>)

class OutputStreamConfig(@JvmField val size: Size, @JvmField val format: Int, @JvmField val dynamicRangeProfile: Long)

/** Result code: 1 supported, 2 unsupported, anything else unknown. */
class SupportResult(@JvmField val code: Int)

object ImageFormats {
    fun nameOf(format: Int): String = when (format) {
        ImageFormat.YUV_420_888 -> "YUV_420_888"
        ImageFormat.JPEG -> "JPEG"
        ImageFormat.PRIVATE -> "PRIVATE"
        else -> "UNKNOWN($format)"
    }
}
