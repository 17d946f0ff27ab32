// Stand-in for the camera pipeline's holder of the camera graph session W for the feature-combination query.
package a0

class j2_2(@JvmField val W: Any?)
