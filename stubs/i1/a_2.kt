// Stand-in for the camera pipeline's holder that a flow keeps fed (the latest value).
package i1

class a_2 {
    @Volatile @JvmField var value: Any? = null
}
