// Stand-in for the camera pipeline's holder of a serial actor's pending-message counter U.
package i4

class n_2(@JvmField val U: Any?)
