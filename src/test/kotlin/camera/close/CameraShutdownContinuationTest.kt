/*
 * Drives CameraShutdownContinuation through each of its kinds under Robolectric and checks the
 * effects each kind must leave on the camera objects it is given. Each test builds a target, wraps
 * it with a kind number and the no-op completion done, and runs it through runHandMade. That call
 * hands the test coroutine's own continuation to the frame, so a frame that suspends later resumes
 * the test with its result. Timing tests use runTest so that currentTime shows virtual delays. The
 * rest use runBlocking, with yield letting the frame reach its suspension point before the test
 * changes state. Log checks read the messages under the CXCP tag from ShadowLog.
 */
package camera.close

import android.hardware.camera2.CameraManager
import android.util.Log
import app.scope.flow.CameraCoroutine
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
import camera.CameraThreads
import camera.DelayedReleaseController
import camera.JobHolder
import camera.OpenResult
import camera.ReleasablePair
import camera.UseCaseCamera
import camera.UseCaseSurfaceManager
import coroutine.SuspendLambda
import coroutine.callSuspend
import coroutine.runHandMade
import graph.BatchConsumer
import graph.QueuedRequest
import job.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import processor.DeferredSurface
import processor.PruningProcessingQueue
import stream.FlowAdapter
import stream.FlowCollector
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CameraShutdownContinuationTest {
    /**
     * Completion given to every constructed template; it ignores whatever it receives.
     */
    private val done: Continuation<Any?> = Continuation(EmptyCoroutineContext) {}

    /**
     * Invokes the template with this scope as receiver and the caller's continuation, so the
     * result arrives whether the frame returns at once or resumes later.
     */
    private suspend fun CoroutineScope.run(template: CameraShutdownContinuation) =
        runHandMade { template.invoke(this, it) }

    /**
     * Shorthand for the (target, completion, kind) constructor, where kind selects which shutdown
     * step the frame performs on target.
     */
    private suspend fun CoroutineScope.run(target: Any?, kind: Int) = run(CameraShutdownContinuation(target, done, kind))

    /**
     * Messages logged under CXCP, in logging order.
     */
    private fun logs() = ShadowLog.getLogsForTag("CXCP").map { it.msg }

    /**
     * The Robolectric application's CameraManager, which ShadowCameraManager backs, so its
     * callback registrations can be inspected.
     */
    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!

    /**
     * Reads ShadowCameraManager's static set of registered availability callbacks, which shows
     * whether a close actually unregistered one.
     */
    private fun callbacks() = ReflectionHelpers.getStaticField<Set<*>>(ShadowCameraManager::class.java, "registeredCallbacks")

    @Test
    fun drainsAnOwnFlowForItsSideEffects() = runBlocking<Unit> {
        val seen = mutableListOf<Int>()
        // Each element yields before it is recorded, so the frame must suspend and resume three
        // times to collect them all.
        val upstream = FlowAdapter(flow { for (i in 1..3) { yield(); seen += i; emit(i) } })
        // Kind 0 returns Unit rather than any element, so seen is the only proof that every
        // element was collected.
        assertSame(Unit, run(ForwardingFlow(upstream), 0))
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun closesAUseCaseCameraOnce() = runBlocking<Unit> {
        // Without this, the DEBUG lines checked below would not reach logs().
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        // A real single-thread executor, so the test can check that closing shuts it down and
        // waits for it to terminate.
        val executor = Executors.newSingleThreadExecutor()
        val surfaceManager = UseCaseSurfaceManager(Job(kotlinx.coroutines.Job()), Job(kotlinx.coroutines.Job()), "config")
        val camera = UseCaseCamera(UseCaseCamera.Session(executor, true), lazyOf(surfaceManager), "camera-1")
        assertSame(Unit, run(CameraShutdownContinuation(done, camera)))
        assertTrue(executor.isShutdown && executor.isTerminated)
        assertTrue(surfaceManager.setupJob!!.job.isCancelled && surfaceManager.surfacesJob.job.isCancelled)
        assertEquals(null, surfaceManager.configuration)
        // The stop job exists only after the first close, because the constructor leaves it null.
        val stop = surfaceManager.stopJob!!
        assertTrue(stop.completable.isCompleted)

        // A second close must not replace the stop job; the log below shows that it warns instead.
        assertSame(Unit, run(CameraShutdownContinuation(done, camera)))
        assertSame(stop, surfaceManager.stopJob)
        // Both closes log the camera's toString, its name; only the second one logs the
        // already-stopping warning.
        assertEquals(listOf("Closing camera-1", "Closing camera-1", "UseCaseSurfaceManager is already stopping!"), logs())

        // This executor runs tasks inline and is not an ExecutorService, and closing such a
        // session is expected to throw IllegalArgumentException.
        val plain = UseCaseCamera(UseCaseCamera.Session(Executor { it.run() }, true), lazyOf(surfaceManager), "camera-2")
        assertThrows(IllegalArgumentException::class.java) { runBlocking { run(CameraShutdownContinuation(done, plain)) } }
    }

    @Test
    fun awaitsAllSurfacesInInputOrder() = runBlocking<Unit> {
        val first = DeferredSurface()
        val second = DeferredSurface()
        // Kind 2 takes a list of DeferredSurface and waits for all of them.
        val all = async { run(listOf(first, second), 2) }
        // Lets the frame start waiting before any surface completes.
        yield()
        // The second surface finishes first, and it fails; the result still follows input order,
        // with null in place of the failure: ["A", null].
        second.getSurface().completeExceptionally(IllegalStateException("gone"))
        first.getSurface().complete("A")
        assertEquals(listOf("A", null), all.await())
    }

    @Test
    fun runsTheFollowUpOnceTheOwnerIsClosed() = runBlocking<Unit> {
        val state = MutableStateFlow<CameraState>(CameraStateUnopened)
        val followUp = Job(kotlinx.coroutines.Job())
        val waiting = async { run(CameraFollowUp(CameraInstance(state), followUp), 3) }
        // An Open state does not end the wait: after yield the follow-up is still not cancelled.
        state.value = CameraStateOpen
        yield()
        assertFalse(followUp.job.isCancelled)
        // Only Closed ends the wait, and the frame then cancels the follow-up job and returns
        // Unit.
        state.value = CameraStateClosed(null)
        assertSame(Unit, waiting.await())
        assertTrue(followUp.job.isCancelled)
    }

    @Test
    fun collectsTheCameraListsIntoTheirHolder() = runBlocking<Unit> {
        // Runs tasks on the calling thread, so the collected lists are stored before run returns.
        val direct = Executor { it.run() }
        val cameras = CameraListHolder(CameraThreads(lazyOf(direct), direct, null), manager, FlowAdapter(flowOf(listOf("0"), listOf("0", "1"))))
        assertSame(Unit, run(cameras, 4))
        // After the two emissions, value holds the last list, ["0", "1"], not the first.
        assertEquals(listOf("0", "1"), cameras.value)
    }

    @Test
    fun waitsTwoSecondsAfterTheJob() = runTest {
        val job = kotlinx.coroutines.Job()
        // The job completes at virtual time 100 ms.
        launch { delay(100); job.complete() }
        assertSame(Unit, run(JobHolder(Job(job)), 5))
        // The 100 ms until the job completes plus the frame's further 2000 ms delay gives 2100 on
        // the virtual clock.
        assertEquals(2100, currentTime)
    }

    @Test
    fun awaitsTheOutcomeOfOpeningACamera() = runBlocking<Unit> {
        val state = MutableStateFlow<CameraState>(CameraStateUnopened)
        val camera = CameraInstance(state)
        val opening = async { run(camera, 6) }
        // Unopened does not end the wait, so the call is still pending after yield.
        yield()
        assertFalse(opening.isCompleted)
        state.value = CameraStateOpen
        // Open yields OpenResult(camera, null), and the camera is left unreleased.
        assertEquals(OpenResult(camera, null), opening.await())
        assertFalse(camera.released)

        // A camera already Closing with cause "error" yields OpenResult(null, "error"), and the
        // frame releases that camera.
        val failed = CameraInstance(MutableStateFlow(CameraStateClosing("error")))
        assertEquals(OpenResult(null, "error"), run(failed, 6))
        assertTrue(failed.released)
    }

    @Test
    fun runsTheBatchingLoop() = runBlocking<Unit> {
        val batches = mutableListOf<List<Any?>>()
        val consumer = object : BatchConsumer {
            // Records each batch and empties the deque, returning Unit so the frame never sees a
            // suspension from the consumer.
            override fun consume(requests: ArrayDeque<Any?>, continuation: Continuation<Any?>): Any? {
                batches += requests.toList()
                requests.clear()
                return Unit
            }
        }
        // The failure listener does nothing; the consumer is the second argument.
        val holder = RequestHolder(object : listener.FailureCallback { override fun invoke(p1: Any?) = Unit }, consumer)
        val request = QueuedRequest()
        // Kind 7 runs the holder's batching loop; the test cancels it itself below.
        val loop = launch { run(holder, 7) }
        // The holder must take the request so that the loop has something to hand to the consumer.
        assertTrue(holder.accepts(request))
        // Spins on yield until the loop has delivered a batch.
        while (batches.isEmpty()) yield()
        loop.cancel()
        // Exactly one batch, holding just the queued request.
        assertEquals(listOf(listOf(request)), batches)
    }

    @Test
    fun processesEveryQueuedItemInsideAChildScope() = runBlocking<Unit> {
        val processed = mutableListOf<Any?>()
        val collector = object : FlowCollector {
            // emit yields before recording, so processing each item suspends the frame.
            override fun emit(value: Any?, continuation: Continuation<Any?>) = callSuspend(continuation) { yield(); processed += value }
        }
        // The queue starts with two pending items, "x" and "y", which kind 8 must process in that
        // order.
        val queue = PruningProcessingQueue(CameraCoroutine(collector, done, 2), mutableListOf("x", "y"))
        assertSame(Unit, run(queue, 8))
        assertEquals(listOf("x", "y"), processed)
        // One log line per item, in queue order.
        assertEquals(listOf("PruningProcessingQueue: Processing x", "PruningProcessingQueue: Processing y"), logs())
    }

    @Test
    fun runsABlockAndJoinsAJob() = runBlocking<Unit> {
        // Hand-made lambda of arity 2 whose create returns itself and whose invoke yields and then
        // gives 42.
        val block = object : SuspendLambda(2, null), Function1<Any?, Any?> {
            override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = this
            override fun invokeSuspend(result: Any?): Any? = result
            override fun invoke(p1: Any?) = callSuspend(p1 as Continuation<Any?>) { yield(); 42 }
        }
        // The (block, completion) constructor runs the block and returns its value, 42.
        assertEquals(42, run(CameraShutdownContinuation(block, done)))

        val job = kotlinx.coroutines.Job()
        // Kind 10 joins the job.
        val joining = async { run(Job(job), 10) }
        yield()
        // Still waiting until the job completes.
        assertFalse(joining.isCompleted)
        job.complete()
        assertSame(Unit, joining.await())
    }

    @Test
    fun releasesAnIdleControllerAfterASecond() = runTest {
        val callback = object : CameraManager.AvailabilityCallback() {}
        // Registers the callback so that exactly one appears in callbacks().
        manager.registerAvailabilityCallback(Executor { it.run() }, callback)
        // A use count of 1 marks the controller as in use; selector 2 makes the closer treat
        // manager as the CameraManager itself.
        val busy = DelayedReleaseController(1, AvailabilityCloser(2, manager, callback))
        assertSame(Unit, run(busy, 11))
        assertFalse(busy.released)
        // A controller that is still in use is not released, and its callback stays registered.
        assertEquals(1, callbacks().size)

        // Use count 0, with a release pending.
        val idle = DelayedReleaseController(0, AvailabilityCloser(2, manager, callback)).apply { pendingRelease = "pending" }
        assertSame(Unit, run(idle, 11))
        // Virtual time reaches 2000 ms across both calls.
        assertEquals(2000, currentTime)
        assertTrue(idle.released)
        assertEquals(null, idle.pendingRelease)
        // Releasing cleared the pending release and ran the closer, which unregistered the
        // callback.
        assertTrue(callbacks().isEmpty())
    }

    @Test
    fun releasesBothPartsInOrder() = runBlocking<Unit> {
        val released = mutableListOf<String>()
        // Kind 12 releases the first part and then the second.
        assertSame(Unit, run(ReleasablePair(ReleasablePair.Releasable { released += "a" }, ReleasablePair.Releasable { released += "b" }), 12))
        // A null first part is skipped, and the second is still released.
        assertSame(Unit, run(ReleasablePair(null, ReleasablePair.Releasable { released += "c" }), 12))
        assertEquals(listOf("a", "b", "c"), released)
    }

    @Test
    fun shutsDownEveryBackend() = runBlocking<Unit> {
        // Two children of runBlocking that finish only when cancelled.
        val work = List(2) { launch { awaitCancellation() } }
        // Backends keyed 0 and 1, each pairing runBlocking's scope with one of those jobs.
        val backends = work.withIndex().associate { (id, job) -> id to Camera2Backend(Camera2Backend.Scope(this), Camera2Backend.Work(job)) }
        assertSame(Unit, run(CameraBackends(backends, null), 13))
        // Both jobs are cancelled and completed, so the frame waited for every backend to stop.
        assertTrue(work.all { it.isCancelled && it.isCompleted })
        // One line for CameraBackends, then one for each Camera2Backend.
        assertEquals(listOf("CameraBackends#shutdown", "Camera2Backend#shutdownAsync", "Camera2Backend#shutdownAsync"), logs())
        // With no backends, a direct invoke with done returns Unit at once instead of suspending.
        assertSame(Unit, CameraShutdownContinuation(CameraBackends(emptyMap<Any, Any>(), null), done, 13).invoke(this, done))
    }
}
