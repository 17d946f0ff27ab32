// Stand-in for the camera pipeline's carriers: the argument holder c_2 of an async block and the item j_2 of a fan-out.
package p1

class c_2(@JvmField val b: Any?)

class j_2
