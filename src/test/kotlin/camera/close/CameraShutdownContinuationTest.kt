package camera.close

import android.hardware.camera2.CameraManager
import android.util.Log
import app.scope.flow.CameraCoroutine
import app.util.request.RequestHolder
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
import stream.FlowAdapter
import stream.FlowCollector
import u.v1_2
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CameraShutdownContinuationTest {
    private val done: Continuation<Any?> = Continuation(EmptyCoroutineContext) {}

    private suspend fun CoroutineScope.run(template: CameraShutdownContinuation) =
        runHandMade { template.invoke(this, it) }

    private suspend fun CoroutineScope.run(target: Any?, kind: Int) = run(CameraShutdownContinuation(target, done, kind))

    private fun logs() = ShadowLog.getLogsForTag("CXCP").map { it.msg }

    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!

    private fun callbacks() = ReflectionHelpers.getStaticField<Set<*>>(ShadowCameraManager::class.java, "registeredCallbacks")

    @Test
    fun drainsAnOwnFlowForItsSideEffects() = runBlocking<Unit> {
        val seen = mutableListOf<Int>()
        val upstream = FlowAdapter(flow { for (i in 1..3) { yield(); seen += i; emit(i) } })
        assertSame(Unit, run(m_2(upstream), 0))
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun closesAUseCaseCameraOnce() = runBlocking<Unit> {
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        val executor = Executors.newSingleThreadExecutor()
        val surfaceManager = q.c2_2(Job(kotlinx.coroutines.Job()), Job(kotlinx.coroutines.Job()), "config")
        val camera = q.g1_2(q.g1_2.Session(executor, true), lazyOf(surfaceManager), "camera-1")
        assertSame(Unit, run(CameraShutdownContinuation(done, camera)))
        assertTrue(executor.isShutdown && executor.isTerminated)
        assertTrue(surfaceManager.f!!.job.isCancelled && surfaceManager.c.job.isCancelled)
        assertEquals(null, surfaceManager.h)
        val stop = surfaceManager.i!!
        assertTrue(stop.completable.isCompleted)

        assertSame(Unit, run(CameraShutdownContinuation(done, camera)))
        assertSame(stop, surfaceManager.i)
        assertEquals(listOf("Closing camera-1", "Closing camera-1", "UseCaseSurfaceManager is already stopping!"), logs())

        val plain = q.g1_2(q.g1_2.Session(Executor { it.run() }, true), lazyOf(surfaceManager), "camera-2")
        assertThrows(IllegalArgumentException::class.java) { runBlocking { run(CameraShutdownContinuation(done, plain)) } }
    }

    @Test
    fun awaitsAllSurfacesInInputOrder() = runBlocking<Unit> {
        val first = g0.y0_2()
        val second = g0.y0_2()
        val all = async { run(listOf(first, second), 2) }
        yield()
        second.c().completeExceptionally(IllegalStateException("gone"))
        first.c().complete("A")
        assertEquals(listOf("A", null), all.await())
    }

    @Test
    fun runsTheFollowUpOnceTheOwnerIsClosed() = runBlocking<Unit> {
        val state = MutableStateFlow<v1_2>(u.f2_2)
        val followUp = Job(kotlinx.coroutines.Job())
        val waiting = async { run(u.a_2(u.h_2(state), followUp), 3) }
        state.value = u.y1_2
        yield()
        assertFalse(followUp.job.isCancelled)
        state.value = u.w1_2(null)
        assertSame(Unit, waiting.await())
        assertTrue(followUp.job.isCancelled)
    }

    @Test
    fun collectsTheCameraListsIntoTheirHolder() = runBlocking<Unit> {
        val direct = Executor { it.run() }
        val cameras = u.w0_2(w.l_2(lazyOf(direct), direct, null), manager, FlowAdapter(flowOf(listOf("0"), listOf("0", "1"))))
        assertSame(Unit, run(cameras, 4))
        assertEquals(listOf("0", "1"), cameras.value)
    }

    @Test
    fun waitsTwoSecondsAfterTheJob() = runTest {
        val job = kotlinx.coroutines.Job()
        launch { delay(100); job.complete() }
        assertSame(Unit, run(u.e2_2(Job(job)), 5))
        assertEquals(2100, currentTime)
    }

    @Test
    fun awaitsTheOutcomeOfOpeningACamera() = runBlocking<Unit> {
        val state = MutableStateFlow<v1_2>(u.f2_2)
        val camera = u.h_2(state)
        val opening = async { run(camera, 6) }
        yield()
        assertFalse(opening.isCompleted)
        state.value = u.y1_2
        assertEquals(u.x2_2(camera, null), opening.await())
        assertFalse(camera.released)

        val failed = u.h_2(MutableStateFlow(u.x1_2("error")))
        assertEquals(u.x2_2(null, "error"), run(failed, 6))
        assertTrue(failed.released)
    }

    @Test
    fun runsTheBatchingLoop() = runBlocking<Unit> {
        val batches = mutableListOf<List<Any?>>()
        val consumer = object : BatchConsumer {
            override fun consume(requests: collections.ElementDeque, continuation: Continuation<Any?>): Any? {
                batches += requests.toList()
                requests.clear()
                return Unit
            }
        }
        val holder = RequestHolder(object : listener.FailureCallback { override fun invoke(p1: Any?) = Unit }, consumer)
        val request = QueuedRequest()
        val loop = launch { run(holder, 7) }
        assertTrue(holder.accepts(request))
        while (batches.isEmpty()) yield()
        loop.cancel()
        assertEquals(listOf(listOf(request)), batches)
    }

    @Test
    fun processesEveryQueuedItemInsideAChildScope() = runBlocking<Unit> {
        val processed = mutableListOf<Any?>()
        val collector = object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>) = callSuspend(continuation) { yield(); processed += value }
        }
        val queue = b3.a_2(CameraCoroutine(collector, done, 2), mutableListOf("x", "y"))
        assertSame(Unit, run(queue, 8))
        assertEquals(listOf("x", "y"), processed)
        assertEquals(listOf("PruningProcessingQueue: Processing x", "PruningProcessingQueue: Processing y"), logs())
    }

    @Test
    fun runsABlockAndJoinsAJob() = runBlocking<Unit> {
        val block = object : SuspendLambda(2, null), Function1<Any?, Any?> {
            override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = this
            override fun invokeSuspend(result: Any?): Any? = result
            override fun invoke(p1: Any?) = callSuspend(p1 as Continuation<Any?>) { yield(); 42 }
        }
        assertEquals(42, run(CameraShutdownContinuation(block, done)))

        val job = kotlinx.coroutines.Job()
        val joining = async { run(Job(job), 10) }
        yield()
        assertFalse(joining.isCompleted)
        job.complete()
        assertSame(Unit, joining.await())
    }

    @Test
    fun releasesAnIdleControllerAfterASecond() = runTest {
        val callback = object : CameraManager.AvailabilityCallback() {}
        manager.registerAvailabilityCallback(Executor { it.run() }, callback)
        val busy = g0.m1_2(1, l.n0_2(2, manager, callback))
        assertSame(Unit, run(busy, 11))
        assertFalse(busy.c)
        assertEquals(1, callbacks().size)

        val idle = g0.m1_2(0, l.n0_2(2, manager, callback)).apply { f = "pending" }
        assertSame(Unit, run(idle, 11))
        assertEquals(2000, currentTime)
        assertTrue(idle.c)
        assertEquals(null, idle.f)
        assertTrue(callbacks().isEmpty())
    }

    @Test
    fun releasesBothPartsInOrder() = runBlocking<Unit> {
        val released = mutableListOf<String>()
        assertSame(Unit, run(x.m_2(x.m_2.Part { released += "a" }, x.m_2.Part { released += "b" }), 12))
        assertSame(Unit, run(x.m_2(null, x.m_2.Part { released += "c" }), 12))
        assertEquals(listOf("a", "b", "c"), released)
    }

    @Test
    fun shutsDownEveryBackend() = runBlocking<Unit> {
        val work = List(2) { launch { awaitCancellation() } }
        val backends = work.withIndex().associate { (id, job) -> id to u.h0_2(u.h0_2.Scope(this), u.h0_2.Work(job)) }
        assertSame(Unit, run(y.a_2(backends, null), 13))
        assertTrue(work.all { it.isCancelled && it.isCompleted })
        assertEquals(listOf("CameraBackends#shutdown", "Camera2Backend#shutdownAsync", "Camera2Backend#shutdownAsync"), logs())
        assertSame(Unit, CameraShutdownContinuation(y.a_2(emptyMap<Any, Any>(), null), done, 13).invoke(this, done))
    }
}
