// Stand-in for the runtime's two-argument function interface (short name of functions.Invokable2).
package p6

interface p_2 : functions.Invokable2 {
    fun f(p1: Any?, p2: Any?): Any?

    override fun invoke(p1: Any?, p2: Any?): Any? = f(p1, p2)
}
