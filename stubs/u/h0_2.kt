// Stand-in for the camera pipeline's Camera2Backend: the scope its work runs in and the job of that work.
package u

class h0_2(@JvmField val a: Scope, @JvmField val b: Work) : t.e_2 {
    class Scope(@JvmField val a: y6.v_2)

    class Work(@JvmField val e: kotlinx.coroutines.Job)
}
