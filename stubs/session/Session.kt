// Stand-in for the camera pipeline's output spec, output config, camera providers and metadata lookup.
package session

import config.CameraMetadata
import config.SessionOptions
import graph.GraphConfig
import pipe.CameraHandle

class OutputSpec

interface CameraMetadataProvider {
    fun getMetadata(id: String): CameraMetadata?
}

class CameraProviders(@JvmField val controller: Any?, @JvmField val metadataSource: CameraMetadataProvider?)

data class OutputConfig(
    val spec: OutputSpec,
    val handle: CameraHandle?,
    val type: Int,
    val map: Map<*, *>,
    val otherMap: Map<*, *>,
    val graphConfig: GraphConfig?,
    val options: SessionOptions?,
    val supported: Boolean
)
