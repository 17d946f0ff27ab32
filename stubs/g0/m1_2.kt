// Stand-in for the camera pipeline's shared controller: its users, released flag, pending release and release action.
package g0

class m1_2(@JvmField var b: Int, @JvmField val e: Any?) {
    @JvmField val a = Any()
    @JvmField var c = false
    @JvmField var f: Any? = null
}
