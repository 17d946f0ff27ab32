// Stand-in for the camera pipeline's PruningProcessingQueue: its processor V and the items pending for it.
package b3

class a_2(@JvmField var V: Any?, @JvmField val pending: MutableList<Any?> = mutableListOf())
