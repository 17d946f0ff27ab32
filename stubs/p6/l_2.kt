// Stand-in for the runtime's one-argument function interface (short name of functions.Invokable1).
package p6

interface l_2 : functions.Invokable1 {
    fun g(p1: Any?): Any?

    override fun invoke(p1: Any?): Any? = g(p1)
}
