/*
 * Holds resume state for ScopedFlowCollector.emit, which is re-entered with this frame instead of
 * a new value.
 */
package app.scope.flow

import coroutine.ContinuationImpl
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

/** The frame of [ScopedFlowCollector.emit]. */
class EmitContinuation(private val owner: ScopedFlowCollector, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    @JvmField var label = 0
    @JvmField var savedValue: Any? = null

    /**
     * Stores the result and sets the sign bit of label, keeping its other bits, before calling
     * emit again with a null value.
     */
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.emit(null, this)
    }
}

/**
 * Extends CancellationException, so coroutines treat it as cancellation rather than as a failure.
 */
class ChildJobException(message: String) : CancellationException(message)
