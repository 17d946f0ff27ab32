// Stand-in for the camera pipeline's feature-combination query: its session configuration a (streams b, session parameters g).
package q

class i_2(@JvmField val a: Config) {
    class Config(@JvmField val b: List<t.b0_2>, @JvmField val g: Map<*, *>)
}
