/*
 * Runs the scope's transform for each upstream value, keeping at most one transform job from this
 * collector. Before launching a job for a new value, emit cancels the previous job and suspends
 * until it has finished. The job lives in the shared holder, so each emit on one instance sees the
 * job launched by the prior call.
 */
package app.scope.flow

import common.ResultUtil
import intrinsics.CoroutineSingletons
import job.Builders
import job.Job
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import stream.FlowCollector

class ScopedFlowCollector(
    @JvmField val jobHolder: Ref.ObjectRef<Any?>,
    @JvmField val context: CoroutineScope?,
    @JvmField val scope: FlowScope,
    @JvmField val collector: FlowCollector
) : FlowCollector {

    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // Reuse the caller's frame only when it carries the resume flag.
        val frame: EmitContinuation
        if (continuation is EmitContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            // Removing the flag leaves label 1, so the when below takes the resume branch.
            continuation.label -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = EmitContinuation(this, continuation)
        }
        val result = frame.result
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        var emitted = value
        when (frame.label) {
            0 -> {
                ResultUtil.throwOnFailure(result)
                val previous = jobHolder.element as Job?
                if (previous != null) {
                    // The value is saved in the frame before joining, because a suspended join
                    // re-enters emit with label 1 rather than continuing here.
                    previous.cancel(ChildJobException("Child of the scoped flow was cancelled"))
                    frame.savedValue = emitted
                    frame.label = 1
                    if (previous.join(frame) === suspended) {
                        return suspended
                    }
                }
            }
            1 -> {
                emitted = frame.savedValue
                ResultUtil.throwOnFailure(result)
            }
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        // UNDISPATCHED starts the transform in the current thread at once, and it runs there until
        // its first suspension.
        val start = CoroutineStart.UNDISPATCHED
        val block = ScopedFlowLambda(scope, collector, emitted, null)
        // Kept so the next emit can cancel and join this job.
        jobHolder.element = Builders.launch(context, start, block, 1)
        return Unit
    }
}
