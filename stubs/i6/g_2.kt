// Stand-in for the runtime's suspend lambda (short name): create is h, invokeSuspend is k.
package i6

import g6.c_2

abstract class g_2(arity: Int, completion: c_2?) : coroutine.SuspendLambda(arity, completion) {
    abstract fun h(completion: c_2, value: Any?): c_2

    abstract fun k(result: Any?): Any?

    override fun create(completion: c_2?, receiver: Any?): c_2 = h(completion!!, receiver)

    override fun invokeSuspend(result: Any?): Any? = k(result)
}
