// Stand-in for the runtime's base of hand-made coroutine frames.
package coroutine

import intrinsics.CoroutineSingletons
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

abstract class ContinuationImpl(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    @JvmField var result: Any? = null

    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create has not been overridden")

    /** Runs the frame again with the value, or with the failed Result itself, then resumes the completion. */
    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(if (result.isSuccess) result.getOrNull() else result)
            if (value === CoroutineSingletons.COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Resumes the completion recursively; the Kotlin runtime's BaseContinuationImpl instead
        // walks up the chain in a loop.
        completion!!.resumeWith(outcome)
    }
}

abstract class SuspendLambda(arity: Int, completion: Continuation<Any?>?) : ContinuationImpl(completion)
