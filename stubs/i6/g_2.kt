// Stand-in for the runtime's suspend lambda (short name): create is h, invokeSuspend is k.
package i6

import kotlin.coroutines.Continuation


abstract class g_2(arity: Int, completion: Continuation<Any?>?) : coroutine.SuspendLambda(arity, completion) {
    abstract fun h(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    abstract fun k(result: Any?): Any?

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> = h(completion!!, receiver)

    override fun invokeSuspend(result: Any?): Any? = k(result)
}
