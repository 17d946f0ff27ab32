// Stand-in for the camera pipeline's CameraBackends: backends by id and the default one.
package y

class a_2(@JvmField val c: Map<*, *>, @JvmField val d: t.e_2?)
