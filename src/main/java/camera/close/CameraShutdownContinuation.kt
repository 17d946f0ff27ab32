/*
 * Runs one of several camera-related coroutine tasks, selected by kind, against a single captured
 * target. The tasks include stopping a use-case camera's executor and surface manager, awaiting
 * surface futures, waiting for a camera state, joining jobs, delayed or paired releases, and
 * shutting down backends. invoke calls create to build a fresh instance with the same kind and
 * target, then runs that instance's invokeSuspend from label 0. Before each suspending call, a
 * branch stores the next label and, if the callee suspends, returns COROUTINE_SUSPENDED. The later
 * resume re-enters invokeSuspend, and the saved label picks the point to continue from. kind and
 * target never change after construction, so label is the only state that changes between resumes.
 */
package camera.close

import android.util.Log
import app.scope.flow.ForwardingFlow
import app.util.request.RequestHolder
import camera.AvailabilityCloser
import camera.Camera2Backend
import camera.CameraBackends
import camera.CameraFollowUp
import camera.CameraInstance
import camera.CameraListHolder
import camera.CameraState
import camera.CameraStateClosed
import camera.CameraStateClosing
import camera.CameraStateOpen
import camera.CameraStateUnopened
import camera.DelayedReleaseController
import camera.JobHolder
import camera.OpenResult
import camera.ReleasablePair
import camera.ShutdownLambda
import camera.UseCaseCamera
import camera.UseCaseSurfaceManager
import collections.CollectionSizes
import common.ResultUtil
import coroutine.SuspendLambda
import futures.Futures
import futures.ListFuture
import intrinsics.CoroutineSingletons
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import job.Builders
import job.CompletableDeferred
import job.Job
import job.ScopeCoroutine
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import processor.DeferredSurface
import processor.PruningProcessingQueue
import stream.NoOpCollector

/**
 * Coroutine body shared by several camera tasks: [kind] selects the task,
 * [label] is the resume state and [target] is the captured receiver.
 */
class CameraShutdownContinuation : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume state. 0 means not started, and each step stores the next value before it calls a
     * suspending function. Any value a branch does not expect throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Chooses the branch used by invoke, create and invokeSuspend. It must match the runtime type of
     * target, because create and invokeSuspend cast target according to kind.
     */
    @JvmField
    val kind: Int

    /**
     * Never reassigned after construction. create hands this same object to the new instance, so
     * an instance and every copy that invoke builds from it share one receiver.
     */
    @JvmField
    val target: Any?

    constructor(block: Function1<Any?, Any?>, completion: Continuation<Any?>?) : super(2, completion) {
        // Kind 9 is set here because create rebuilds kind-9 instances through this constructor,
        // passing the same block back in.
        kind = 9
        target = block
    }

    /**
     * create uses this form for every kind except 1 and 9. For any kind outside 0 to 12, it passes
     * 13 explicitly.
     */
    constructor(target: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * The UseCaseCamera constructor always uses kind 1.
     */
    constructor(completion: Continuation<Any?>?, parameters: UseCaseCamera) : super(2, completion) {
        // create rebuilds kind 1 through this constructor, passing back the same UseCaseCamera.
        kind = 1
        target = parameters
    }

    /**
     * Every kind starts the same way: create builds a fresh continuation and invokeSuspend runs it from label 0
     * with Unit as the first result. The scope is not kept.
     */
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a CoroutineScope and p2 a Continuation. Either cast throws ClassCastException
        // before any task starts.
        val scope = p1 as CoroutineScope
        val completion = p2 as Continuation<Any?>
        return when (kind) {
            // Every branch of this when does the same thing, so the real choice of task happens in
            // create and invokeSuspend, both keyed on kind.
            0 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            1 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            2 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            3 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            4 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            5 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            6 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            7 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            8 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            9 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            10 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            11 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            12 -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
            else -> (create(completion, scope) as CameraShutdownContinuation).invokeSuspend(Unit)
        }
    }

    /**
     * Returns a new instance with label 0 and this instance's kind and target; value is ignored.
     * If target is not the type expected for kind, the cast throws ClassCastException here.
     */
    public override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (kind) {
            0 -> CameraShutdownContinuation(target as ForwardingFlow, completion, 0)
            1 -> CameraShutdownContinuation(completion, target as UseCaseCamera)
            2 -> CameraShutdownContinuation(target as List<*>, completion, 2)
            3 -> CameraShutdownContinuation(target as CameraFollowUp, completion, 3)
            4 -> CameraShutdownContinuation(target as CameraListHolder, completion, 4)
            5 -> CameraShutdownContinuation(target as JobHolder, completion, 5)
            6 -> CameraShutdownContinuation(target as CameraInstance, completion, 6)
            7 -> CameraShutdownContinuation(target as RequestHolder, completion, 7)
            8 -> CameraShutdownContinuation(target as PruningProcessingQueue, completion, 8)
            9 -> CameraShutdownContinuation(target as Function1<Any?, Any?>, completion)
            10 -> CameraShutdownContinuation(target as Job, completion, 10)
            11 -> CameraShutdownContinuation(target as DelayedReleaseController, completion, 11)
            // Any kind outside 0 to 12 becomes kind 13, which invokeSuspend then handles in its
            // else branch.
            12 -> CameraShutdownContinuation(target as ReleasablePair, completion, 12)
            else -> CameraShutdownContinuation(target as CameraBackends, completion, 13)
        }
    }

    /**
     * In every branch, label 0 starts the task and a nonzero label resumes after the matching
     * suspend point. Any failure carried in result is rethrown first, so an exception from the
     * awaited call surfaces from this method.
     */
    public override fun invokeSuspend(result: Any?): Any? {
        return when (kind) {
            0 -> {
                var outcome: Any? = Unit
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        // Resuming at label 1 only checks result and then returns Unit, so the
                        // collected values are never used.
                        ResultUtil.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    val flow = target as ForwardingFlow
                    label = 1
                    // Collecting into NoOpCollector drains the flow and discards every element, so
                    // the task runs until the flow completes.
                    val collected: Any? = flow.collect(NoOpCollector, this)
                    // If collect returned COROUTINE_SUSPENDED, the condition picks that marker and
                    // outcome becomes the marker. Otherwise the condition tests outcome itself,
                    // which is still Unit, so the task returns Unit.
                    if ((if (collected !== suspended) outcome else collected) === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
            1 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state == 0) {
                    ResultUtil.throwOnFailure(result)
                    if (Log.isLoggable("CXCP", Log.DEBUG)) {
                        // The string concatenation, including the camera's toString, happens only
                        // when the CXCP tag is loggable at DEBUG.
                        Log.d("CXCP", "Closing " + (target as UseCaseCamera))
                    }
                    val session = (target as UseCaseCamera).session
                    // The executor is released only when session.releaseExecutor.take() holds; the surface manager
                    // below is stopped either way.
                    if (session.releaseExecutor.take()) {
                        // The executor is fetched only inside this branch, so when take() is false
                        // it is never touched.
                        val executor = session.executor()
                        if (executor is AutoCloseable) {
                            // An AutoCloseable executor is closed directly, and none of the
                            // shutdown-and-wait loop below runs for it.
                            executor.close()
                        } else {
                            // Any executor that is neither AutoCloseable nor an ExecutorService
                            // throws IllegalArgumentException.
                            if (executor !is ExecutorService) {
                                throw IllegalArgumentException()
                            }
                            // The common ForkJoinPool is skipped, so that shared pool is never
                            // shut down here.
                            if (executor !== ForkJoinPool.commonPool()) {
                                var terminated = executor.isTerminated
                                if (!terminated) {
                                    // shutdown stops new tasks from being accepted, and the loop
                                    // below then blocks this thread until the executor is
                                    // terminated.
                                    executor.shutdown()
                                    var interrupted = false
                                    while (!terminated) {
                                        try {
                                            // Each wait lasts up to one day and repeats while
                                            // terminated is false, so the loop ends only when the
                                            // executor actually terminates.
                                            terminated = executor.awaitTermination(1L, TimeUnit.DAYS)
                                        } catch (e: InterruptedException) {
                                            if (!interrupted) {
                                                // The first interrupt escalates to shutdownNow
                                                // exactly once, and the interrupted flag keeps later
                                                // interrupts from calling it again. Waiting still
                                                // continues after that.
                                                executor.shutdownNow()
                                                interrupted = true
                                            }
                                        }
                                    }
                                    if (interrupted) {
                                        // Restoring the interrupt status after the loop lets code
                                        // further up see that an interrupt arrived during the
                                        // wait.
                                        Thread.currentThread().interrupt()
                                    }
                                }
                            }
                        }
                    }
                    val manager = (target as UseCaseCamera).surfaceManager.value
                    // The check and the setup run under manager.lock. Only the first caller creates
                    // the stop job in manager.stopJob. Later callers log a warning and await that same
                    // job, so the stop sequence runs once.
                    val stopping = synchronized(manager.lock) {
                        var current = manager.stopJob
                        if (current != null) {
                            if (Log.isLoggable("CXCP", Log.WARN)) {
                                Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                            }
                        } else {
                            // The order is: cancel the setup job, cancel the surfaces job, clear
                            // the configuration, publish the new stopJob, then call stop(). All of
                            // these steps happen while the lock is held.
                            manager.setupJob?.cancel(null)
                            manager.surfacesJob.cancel()
                            manager.configuration = null
                            current = CompletableDeferred()
                            // stopJob is published before stop() runs, so a concurrent caller
                            // blocked on the lock will find it and wait, instead of starting a
                            // second stop.
                            manager.stopJob = current
                            manager.stop()
                        }
                        current
                    }
                    // label is set to 1 before join, so a resume after suspension goes to the
                    // state-1 path, which only checks result and returns Unit.
                    label = 1
                    // join waits for the stop job, whether this caller created it or found it
                    // already set.
                    if (stopping.join(this) === suspended) {
                        return suspended
                    }
                } else {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                }
                Unit
            }
            2 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                var outcome: Any? = result
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultUtil.throwOnFailure(outcome)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(outcome)
                    val surfaces = target as List<*>
                    // Each surface's getSurface() is passed through Futures.nonCancellationPropagating. The combined future is then
                    // awaited by Futures.await, and its value becomes the task's result.
                    val list = ArrayList<Any?>(CollectionSizes.sizeOrDefault(surfaces))
                    for (surface in surfaces) {
                        // With nonCancellationPropagating, cancelling the combined wait does not
                        // cancel each surface's own future.
                        list.add(Futures.nonCancellationPropagating((surface as DeferredSurface).getSurface()))
                    }
                    // A copy of list goes into the ListFuture, which is run on the direct
                    // executor.
                    val futures = ListFuture(ArrayList<Any?>(list), false, Futures.directExecutor())
                    label = 1
                    outcome = Futures.await(futures, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                // On the first pass this is either the awaited value or COROUTINE_SUSPENDED. After
                // a resume at label 1, it is the result passed in, returned unchanged.
                outcome
            }
            3 -> {
                val owner = target as CameraFollowUp
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    // The camera's state flow is read fresh on every start of this task.
                    val states = owner.camera.state
                    val predicate = CameraStatePredicate(2, null, 2)
                    label = 1
                    // first suspends until a state passes the predicate. The matching state itself
                    // is discarded, and only the fact that a match happened matters here.
                    if (Flows.first(states, predicate, this) === suspended) {
                        return suspended
                    }
                }
                // owner.job.cancel() runs only after owner.camera.state matches the predicate, whether the match
                // happened at once or after a resume.
                owner.job.cancel()
                Unit
            }
            4 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val owner = target as CameraListHolder
                    val flow = owner.cameraLists
                    // The task finishes only when collecting owner.cameraLists with this collector
                    // completes.
                    val collector = HolderCollector(3, owner)
                    label = 1
                    // label 1 is stored before collect, so if collection suspends, the resume
                    // simply checks result and returns Unit.
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                Unit
            }
            5 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        // Label 2 means the delay below has finished, so the task checks result
                        // and returns Unit without joining or delaying again.
                        if (state == 2) {
                            ResultUtil.throwOnFailure(result)
                            return Unit
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val job = (target as JobHolder).job
                    label = 1
                    // If join completes without suspending, execution falls straight through to
                    // the delay in the same pass. A resume at label 1 reaches that same delay.
                    if (job.join(this) === suspended) {
                        return suspended
                    }
                }
                // After the holder's job completes, the task waits a further 2000 ms (two seconds). Resuming
                // with label 2 returns unit directly.
                label = 2
                if (Builders.delay(2000L, this) === suspended) {
                    return suspended
                }
                Unit
            }
            6 -> {
                val camera = target as CameraInstance
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                var outcome: Any? = result
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(outcome)
                } else {
                    ResultUtil.throwOnFailure(outcome)
                    // Suspends until camera.state yields a state that matches the predicate. That
                    // state is the outcome examined below.
                    val states = camera.state
                    // This predicate is built with different arguments from the one in kind 3, so
                    // each task waits for its own condition.
                    val predicate = CameraStatePredicate(2, null, 4)
                    label = 1
                    // The value from first is kept in outcome because the checks below depend on
                    // which state matched.
                    outcome = Flows.first(states, predicate, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                // Only CameraStateOpen returns a result without calling camera.release(). CameraStateClosing and CameraStateClosed call
                // camera.release() and then wrap their own field in OpenResult. Every other state also calls
                // camera.release() and throws, or throws NoWhenBranchMatchedException.
                val cameraState = outcome as CameraState
                if (cameraState is CameraStateOpen) {
                    // Only here is camera passed into OpenResult, with no cause, and release is
                    // not called.
                    return OpenResult(camera, null, 2)
                }
                if (cameraState is CameraStateClosing) {
                    // camera.release() runs before the result is built, and the result carries
                    // only the closing state's cause, with no camera.
                    camera.release()
                    return OpenResult(null, cameraState.cause, 1)
                }
                if (cameraState is CameraStateClosed) {
                    camera.release()
                    return OpenResult(null, cameraState.cause, 1)
                }
                if (cameraState is CameraStateUnopened) {
                    // An unopened state is treated as an error, but camera.release() still runs
                    // before the throw.
                    camera.release()
                    throw IllegalStateException("Unexpected CameraState: $cameraState")
                } else {
                    throw NoWhenBranchMatchedException()
                }
            }
            7 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val owner = target as RequestHolder
                    label = 1
                    // collectBatches is called with the holder as its argument. The task ends when
                    // that call finishes, directly or through a resume at label 1.
                    if (RequestHolder.collectBatches(owner, this) === suspended) {
                        return suspended
                    }
                }
                Unit
            }
            8 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val owner = target as PruningProcessingQueue
                    label = 1
                    // The block wraps owner; it is created after label is set and before the scope
                    // is built.
                    val block = ShutdownLambda(owner, null, 14)
                    // The block runs in a new ScopeCoroutine built on this continuation's context.
                    // The task completes after Builders.coroutineScope returns.
                    val coroutine = ScopeCoroutine(this, context)
                    // coroutineScope waits for the block and any children it starts, so the task
                    // completes only once all of that work has finished.
                    if (Builders.coroutineScope(coroutine, true, coroutine, block) === suspended) {
                        return suspended
                    }
                }
                Unit
            }
            9 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                var outcome: Any? = result
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultUtil.throwOnFailure(outcome)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(outcome)
                    val block = target as Function1<Any?, Any?>
                    label = 1
                    // The block receives this continuation as its only argument, so it can suspend
                    // and later resume this task with its value.
                    outcome = block.invoke(this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                // After a resume at label 1, the block's result arrives as result and is returned
                // as the task's value.
                outcome
            }
            10 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                var outcome: Any? = result
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultUtil.throwOnFailure(outcome)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(outcome)
                    val job: Job = target as Job
                    label = 1
                    // The task's result is whatever job.join returns after the job is awaited.
                    outcome = job.join(this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
            11 -> {
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    label = 1
                    // The controller is examined only after this one-second wait, so a release
                    // that was asked for then cancelled, or a new use that started in the
                    // meantime, is seen by the check below.
                    if (Builders.delay(1000L, this) === suspended) {
                        return suspended
                    }
                }
                val controller = target as DelayedReleaseController
                // Holding controller.lock makes reading useCount and setting released one atomic
                // step with respect to other code that takes the same lock. Example: useCount 0
                // and released false leads to close, while useCount 1 returns Unit.
                synchronized(controller.lock) {
                    // Returns without touching the controller if released is already set or useCount is nonzero.
                    // Otherwise released is set under the lock, so releaseAction.close() runs only on the pass that
                    // flipped released from false to true.
                    if (controller.released || controller.useCount != 0) {
                        return Unit
                    }
                    // pendingRelease is cleared together with setting released, so the controller
                    // no longer refers to this pending task once the release is committed.
                    controller.pendingRelease = null
                    controller.released = true
                }
                (controller.releaseAction as AvailabilityCloser).close()
                Unit
            }
            12 -> {
                val unit: Any? = Unit
                val owner = target as ReleasablePair
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            ResultUtil.throwOnFailure(result)
                            return unit
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    // A null owner.first skips straight to owner.second, and a null owner.second ends the task
                    // with unit.
                    val first = owner.first
                    // owner.first is released before owner.second, and label becomes 1 before that
                    // release.
                    if (first != null) {
                        label = 1
                        first.release()
                        if (unit === suspended) {
                            return suspended
                        }
                    }
                }
                // This point is reached either directly after the first release or on a resume at
                // label 1. owner.second is read at this point, not when the task started.
                val second = owner.second
                if (second == null) {
                    return unit
                }
                // label 2 is stored before the second release, so a resume at label 2 returns unit
                // without releasing either object again.
                label = 2
                second.release()
                if (unit !== suspended) {
                    return unit
                }
                suspended
            }
            else -> {
                var outcome: Any? = Unit
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    val backends = target as CameraBackends
                    label = 1
                    // This log line and the one inside the loop call Log.d with no isLoggable
                    // check, unlike kind 1.
                    Log.d("CXCP", "CameraBackends#shutdown")
                    val backendMap = backends.backendsById
                    // The capacity equals the number of backends, and each backend adds exactly
                    // one deferred. An empty map gives an empty list for awaitAll.
                    val shutdowns = ArrayList<Any?>(backendMap.size)
                    for (entry in backendMap.entries) {
                        // Every value in backendsById must be a Camera2Backend; any other type
                        // throws ClassCastException partway through the loop, after earlier
                        // backends have already been cancelled and launched.
                        val backend = entry.value as Camera2Backend
                        Log.d("CXCP", "Camera2Backend#shutdownAsync")
                        // Builders.cancel(backend.work.job) runs before the backend's shutdown block is
                        // launched in backend.scope.coroutineScope.
                        Builders.cancel(backend.work.job)
                        // Each shutdown runs as an async child of its own backend's scope rather
                        // than this coroutine's scope. These calls start every shutdown before any
                        // of them is awaited.
                        shutdowns.add(Builders.async(backend.scope.coroutineScope, null, null, ShutdownLambda(backend, null, 11), 3))
                    }
                    // awaitAll waits until every launched shutdown has finished, so the shutdowns
                    // run concurrently rather than one after another.
                    val awaited: Any? = Builders.awaitAll(shutdowns, this)
                    // This uses the same selection as kind 0. The marker becomes the outcome only
                    // when awaitAll suspends; otherwise the task returns Unit.
                    if ((if (awaited !== CoroutineSingletons.COROUTINE_SUSPENDED) outcome else awaited) === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
        }
    }
}
