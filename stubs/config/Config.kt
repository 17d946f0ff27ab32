// Stand-in for the camera pipeline's camera config, camera metadata and session options.
package config

class CameraConfig(@JvmField val id: String, @JvmField val type: Int, @JvmField val settings: Any?)

/** Metadata of one camera: whether it reports the capability an output config asks about. */
class CameraMetadata(@JvmField val capabilitySupported: Boolean) {
    companion object {
        @JvmStatic
        fun isSupported(metadata: CameraMetadata?): Boolean = metadata?.capabilitySupported == true
    }
}

class SessionOptions
