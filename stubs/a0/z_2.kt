// Stand-in for the camera pipeline's coordinator: scope or manager provider T, action or threads U, channel V, counter holder W.
package a0

class z_2(@JvmField val T: Any?, @JvmField val U: Any?, @JvmField val V: Any?, @JvmField val W: Any?)
