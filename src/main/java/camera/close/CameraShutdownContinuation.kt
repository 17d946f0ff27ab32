package camera.close

import android.util.Log
import app.util.request.RequestHolder
import collections.CollectionSizes
import common.ResultUtil
import coroutine.SuspendLambda
import futures.Futures
import futures.ListFuture
import g0.m1_2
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
import q.c2_2
import q.g1_2
import stream.NoOpCollector
import u.e2_2
import u.f2_2
import u.v1_2
import u.w1_2
import u.x1_2
import u.x2_2
import u.y1_2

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

    @JvmField
    val target: Any?

    constructor(block: Function1<Any?, Any?>, completion: Continuation<Any?>?) : super(2, completion) {
        // The block-based constructor always uses kind 9.
        kind = 9
        target = block as SuspendLambda
    }

    constructor(target: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * The g1_2 constructor always uses kind 1.
     */
    constructor(completion: Continuation<Any?>?, parameters: g1_2) : super(2, completion) {
        kind = 1
        target = parameters
    }

    /**
     * Every kind starts the same way: create builds a fresh continuation and invokeSuspend runs it from label 0
     * with Unit as the first result. The scope is not kept.
     */
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val completion = p2 as Continuation<Any?>
        return when (kind) {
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
     * Copies kind and target into a new instance whose label is 0, so each invocation has its own
     * resume state. The value argument is ignored.
     */
    public override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (kind) {
            0 -> CameraShutdownContinuation(target as m_2, completion, 0)
            1 -> CameraShutdownContinuation(completion, target as g1_2)
            2 -> CameraShutdownContinuation(target as List<*>, completion, 2)
            3 -> CameraShutdownContinuation(target as u.a_2, completion, 3)
            4 -> CameraShutdownContinuation(target as u.w0_2, completion, 4)
            5 -> CameraShutdownContinuation(target as e2_2, completion, 5)
            6 -> CameraShutdownContinuation(target as u.h_2, completion, 6)
            7 -> CameraShutdownContinuation(target as RequestHolder, completion, 7)
            8 -> CameraShutdownContinuation(target as b3.a_2, completion, 8)
            // Goes through the block constructor, which sets kind back to 9.
            9 -> CameraShutdownContinuation((target as SuspendLambda) as Function1<Any?, Any?>, completion)
            10 -> CameraShutdownContinuation(target as Job, completion, 10)
            11 -> CameraShutdownContinuation(target as m1_2, completion, 11)
            12 -> CameraShutdownContinuation(target as x.m_2, completion, 12)
            else -> CameraShutdownContinuation(target as y.a_2, completion, 13)
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        return when (kind) {
            0 -> {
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
                    val flow = target as m_2
                    // label is set before the suspending call so a later resume skips the start-up
                    // step.
                    label = 1
                    val collected: Any? = flow.collect(NoOpCollector, this)
                    // The collected value is discarded; the branch yields unit unless collection
                    // suspends.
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
                        Log.d("CXCP", "Closing " + (target as g1_2))
                    }
                    val session = (target as g1_2).a
                    // The executor is released only when session.e.a() holds; the surface manager
                    // below is stopped either way.
                    if (session.e.a()) {
                        val executor = session.a()
                        if (executor is AutoCloseable) {
                            executor.close()
                        } else {
                            // Any executor that is neither AutoCloseable nor an ExecutorService
                            // throws IllegalArgumentException.
                            if ((executor as Any?) !is ExecutorService) {
                                throw IllegalArgumentException()
                            }
                            val service = (executor as Any?) as ExecutorService
                            // The common ForkJoinPool is shared by the whole process, so it is
                            // never shut down here.
                            if (service !== ForkJoinPool.commonPool()) {
                                var terminated = service.isTerminated
                                if (!terminated) {
                                    service.shutdown()
                                    var interrupted = false
                                    // Each wait lasts at most one day, and the loop repeats until
                                    // the executor reports termination. Only the first interrupt
                                    // triggers shutdownNow(); later interrupts are swallowed so
                                    // the loop still waits for termination.
                                    while (!terminated) {
                                        try {
                                            terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                                        } catch (e: InterruptedException) {
                                            if (!interrupted) {
                                                service.shutdownNow()
                                                interrupted = true
                                            }
                                        }
                                    }
                                    // Restores the interrupt flag that was cleared by the caught
                                    // InterruptedException, so callers still see the interrupt
                                    // after shutdown finishes.
                                    if (interrupted) {
                                        Thread.currentThread().interrupt()
                                    }
                                }
                            }
                        }
                    }
                    val manager = (target as g1_2).i.value as c2_2
                    // The check and the setup run under manager.e. Only the first caller creates
                    // the stop job in manager.i. Later callers log a warning and await that same
                    // job, so the stop sequence runs once.
                    val stopping = synchronized(manager.e) {
                        var current = manager.i
                        if (current != null) {
                            if (Log.isLoggable("CXCP", Log.WARN)) {
                                Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                            }
                        } else {
                            manager.f?.cancel(null)
                            manager.c.cancel()
                            manager.h = null
                            current = CompletableDeferred()
                            manager.i = current
                            manager.e()
                        }
                        current
                    }
                    label = 1
                    // Suspends until the shared stop job finishes. Concurrent closers therefore
                    // all resume after the same stop.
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
                    // Each surface's c() is passed through Futures.nonCancellationPropagating. The combined future is then
                    // awaited by Futures.await, and its value becomes the task's result.
                    val list = ArrayList<Any?>(CollectionSizes.sizeOrDefault(surfaces))
                    for (surface in surfaces) {
                        list.add(Futures.nonCancellationPropagating((surface as g0.y0_2).c()))
                    }
                    val futures = ListFuture(ArrayList<Any?>(list), false, Futures.directExecutor())
                    label = 1
                    outcome = Futures.await(futures, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
            3 -> {
                val owner = target as u.a_2
                val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val states = owner.a.u_3
                    val predicate = t0_2(2, null, 2)
                    label = 1
                    if (m0_2.i(states, predicate, this) === suspended) {
                        return suspended
                    }
                }
                // owner.d.b() runs only after owner.a.u_3 matches the predicate, whether the match
                // happened at once or after a resume.
                owner.d.cancel()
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
                    val owner = target as u.w0_2
                    val flow = owner.c0
                    // The task finishes only when collecting owner.c0 with this collector
                    // completes.
                    val collector = a0_2(3, owner)
                    label = 1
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
                        if (state == 2) {
                            ResultUtil.throwOnFailure(result)
                            return Unit
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultUtil.throwOnFailure(result)
                } else {
                    ResultUtil.throwOnFailure(result)
                    val job = (target as e2_2).h
                    label = 1
                    if (job.join(this) === suspended) {
                        return suspended
                    }
                }
                // After job h completes, the task waits a further 2000 ms (two seconds). Resuming
                // with label 2 returns unit directly.
                label = 2
                if (Builders.delay(2000L, this) === suspended) {
                    return suspended
                }
                Unit
            }
            6 -> {
                val camera = target as u.h_2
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
                    // Suspends until camera.u_3 yields a state that matches the predicate. That
                    // state is the outcome examined below.
                    val states = camera.u_3
                    val predicate = t0_2(2, null, 4)
                    label = 1
                    outcome = m0_2.i(states, predicate, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                // Only y1_2 returns a result without calling camera.a(). x1_2 and w1_2 call
                // camera.a() and then wrap their own field in x2_2. Every other state also calls
                // camera.a() and throws, or throws NoWhenBranchMatchedException.
                val cameraState = outcome as v1_2
                if (cameraState is y1_2) {
                    return x2_2(camera, null, 2)
                }
                if (cameraState is x1_2) {
                    camera.a()
                    return x2_2(null, cameraState.a, 1)
                }
                if (cameraState is w1_2) {
                    camera.a()
                    return x2_2(null, cameraState.i, 1)
                }
                if (cameraState is f2_2) {
                    camera.a()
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
                    val owner = target as b3.a_2
                    label = 1
                    val block = a7.r_2(owner, null, 14)
                    // The block runs in a new ScopeCoroutine built on this continuation's context.
                    // The task completes after Builders.coroutineScope returns.
                    val coroutine = ScopeCoroutine(this, context)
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
                    val block = target as SuspendLambda
                    label = 1
                    // The block receives this continuation as its completion, and its result is
                    // returned unchanged.
                    outcome = (block as Function1<Any?, Any?>).invoke(this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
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
                    // The task's result is whatever job.u returns after the job is awaited.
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
                    // Waits 1000 ms (one second) before checking the controller, so a state change
                    // in that window can cancel the work.
                    if (Builders.delay(1000L, this) === suspended) {
                        return suspended
                    }
                }
                val controller = target as m1_2
                synchronized(controller.a) {
                    // Returns without touching the controller if c is already set or b is nonzero.
                    // Otherwise c is set under the lock, so e.b() runs only on the pass that
                    // flipped c from false to true.
                    if (controller.c || controller.b != 0) {
                        return Unit
                    }
                    controller.f = null
                    controller.c = true
                }
                ((target as m1_2).e as l.n0_2).b()
                Unit
            }
            12 -> {
                val unit: Any? = Unit
                val owner = target as x.m_2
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
                    // A null owner.a skips straight to owner.b, and a null owner.b ends the task
                    // with unit.
                    val first = owner.a
                    if (first != null) {
                        label = 1
                        first.j()
                        if (unit === suspended) {
                            return suspended
                        }
                    }
                }
                val second = owner.b
                if (second == null) {
                    return unit
                }
                label = 2
                second.j()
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
                    val backends = target as y.a_2
                    label = 1
                    Log.d("CXCP", "CameraBackends#shutdown")
                    val backendMap = backends.c
                    val shutdowns = ArrayList<Any?>(backendMap.size)
                    // All backends are started before any is awaited, so they shut down
                    // concurrently. An empty map gives an empty list, and the await has nothing to
                    // wait for.
                    for (entry in backendMap.entries) {
                        val backend = entry.value as u.h0_2
                        Log.d("CXCP", "Camera2Backend#shutdownAsync")
                        // Builders.cancel(backend.b.e) runs before the backend's shutdown block is
                        // launched in backend.a.a.
                        Builders.cancel(backend.b.e)
                        shutdowns.add(Builders.async(backend.a.a, null, null, a7.r_2(backend, null, 11), 3))
                    }
                    val awaited: Any? = Builders.awaitAll(shutdowns, this)
                    // The awaited value is discarded; the task yields unit unless it suspends.
                    if ((if (awaited !== CoroutineSingletons.COROUTINE_SUSPENDED) outcome else awaited) === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
        }
    }
}
