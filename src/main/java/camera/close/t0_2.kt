package camera.close

import g6.c_2

/** Camera state predicates: kind 2 accepts the closed state, kind 4 any outcome of opening. */
class t0_2(arity: Int, completion: c_2?, private val kind: Int) : i6.g_2(arity, completion), p6.p_2 {
    private var state: Any? = null

    override fun f(p1: Any?, p2: Any?): Any? = (h(p2 as c_2, p1) as t0_2).k(Unit)

    override fun h(completion: c_2, value: Any?): c_2 = t0_2(2, completion, kind).also { it.state = value }

    override fun k(result: Any?): Any? {
        c4.s0_2.b(result)
        return if (kind == 2) state is u.w1_2 else state is u.y1_2 || state is u.x1_2 || state is u.w1_2
    }
}
