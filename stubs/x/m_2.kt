// Stand-in for the camera pipeline's pair of releasable parts.
package x

class m_2(@JvmField val a: Part?, @JvmField val b: Part?) {
    class Part(private val release: () -> Unit) {
        fun j() = release()
    }
}
