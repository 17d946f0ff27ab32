/*
 * Supplies the two suspend blocks behind the scoped flow. The collecting variant runs the source
 * flow's collect with a ScopedFlowCollector, which launches the transforming variant once per
 * emitted value. create copies an instance with a new completion, and invoke runs create and then
 * invokeSuspend, so the instance create was called on keeps its label and value. Each variant has
 * one suspension point, so a resume at label 1 only checks the result and returns Unit.
 */
package app.scope.flow

import common.ResultUtil
import coroutine.SuspendLambda
import intrinsics.CoroutineSingletons
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import stream.FlowCollector

// Variant 0 runs the transform for one emitted value; variant 1 collects the upstream flow.
class ScopedFlowLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * 0 before the first call and 1 once the single suspending call has been made; any other value
     * throws.
     */
    @JvmField var label = 0
    @JvmField val variant: Int
    @JvmField val scope: FlowScope
    @JvmField val flow: FlowCollector
    /**
     * In the transforming variant this is the value to transform. In the collecting variant it is
     * the CoroutineScope receiver stored by create, cleared once collection starts.
     */
    @JvmField var value: Any? = null

    constructor(scope: FlowScope, flow: FlowCollector, value: Any?, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 0
        this.scope = scope
        this.flow = flow
        this.value = value
    }

    constructor(scope: FlowScope, flow: FlowCollector, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 1
        this.scope = scope
        this.flow = flow
    }

    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val coroutineScope = receiver as CoroutineScope?
        val continuation = completion as Continuation<Any?>?
        return (create(continuation, coroutineScope) as ScopedFlowLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        when (variant) {
            0 -> {
                // The receiver is not kept; each copy carries the emitted value that was given to
                // the constructor.
                return ScopedFlowLambda(scope, flow, value, completion)
            }
            else -> {
                val lambda = ScopedFlowLambda(scope, flow, completion)
                // The receiver scope goes into value, since this variant has no other field for
                // it.
                lambda.value = receiver
                return lambda
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (variant) {
            0 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val transform = scope.transform
                        label = 1
                        // The transform receives the downstream collector, the value and this
                        // instance as its continuation.
                        if ((transform as Function3<Any?, Any?, Any?, Any?>).invoke(flow, value, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            else -> {
                val coroutineScope = value as CoroutineScope?
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val jobHolder = Ref.ObjectRef<Any?>()
                        val source = scope.source
                        // A new holder is made per collect, so the emits of this collection cancel
                        // only jobs they launched themselves; the receiver scope is where those
                        // jobs are launched.
                        val collector = ScopedFlowCollector(jobHolder, coroutineScope, scope, flow)
                        // The scope now lives in the collector, so the field is cleared before
                        // collect suspends.
                        value = null
                        label = 1
                        if (source.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
        }
    }
}
