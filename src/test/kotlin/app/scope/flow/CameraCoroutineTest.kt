/*
 * Drives each numbered body of CameraCoroutine through its raw invoke(input, continuation) entry.
 * It checks the returned result and the side effects on flows, channels, holders, deferreds,
 * Robolectric's camera manager and its log. Most bodies get their input through run, while the
 * camera-availability bodies run inside callbackFlow with the producer scope as input. The
 * collectors and blocks here yield once before finishing, so each body is also exercised across a
 * real suspension and resumption, not only on direct returns.
 */
package app.scope.flow

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.DynamicRangeProfiles
import android.util.Log
import android.util.Size
import app.counter.ChannelItem
import app.counter.ChannelTarget
import camera.AvailabilityMonitor
import camera.Camera2Backend
import camera.CameraBackends
import camera.CameraIdSource
import camera.CameraListHolder
import camera.CameraThreads
import camera.RequestHandler
import channel.Channel
import coroutine.SuspendLambda
import coroutine.callSuspend
import coroutine.runHandMade
import inject.ValueProvider
import job.BlockArgument
import job.CompletableDeferred
import job.Deferred
import job.PendingCount
import job.SerialActor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import processor.PruningProcessingQueue
import session.FeatureCombination
import session.FeatureCombinationQuery
import session.GraphSession
import session.OutputStreamConfig
import session.StreamConfig
import stream.FanOutItem
import stream.FlowAdapter
import stream.FlowCollector
import stream.LatestValueHolder

@RunWith(RobolectricTestRunner::class)
class CameraCoroutineTest {
    /**
     * Given to every template as its completion. Its resume body ignores the outcome, so the tests
     * read results from run's return value instead.
     */
    private val done: Continuation<Any?> = Continuation(EmptyCoroutineContext) {}

    /**
     * Adapts the hand-made invoke(input, continuation) call into an ordinary suspend call through
     * runHandMade.
     */
    private suspend fun run(template: CameraCoroutine, input: Any?) = runHandMade { template.invoke(input, it) }

    /** Records what it is given, after suspending once. */
    private class Rec(val got: MutableList<Any?> = mutableListOf()) : FlowCollector {
        /**
         * The yield makes each emit suspend, so the code under test must carry on correctly after
         * resumption; the value is recorded only afterwards.
         */
        override fun emit(value: Any?, continuation: Continuation<Any?>) = callSuspend(continuation) { yield(); got += value }
    }

    /** The caller's own hand-made blocks (body 5 takes two arguments, body 9 one): [fn] after one suspension. */
    private abstract class Block(val fn: (Any?) -> Any?) : SuspendLambda(2, null) {
        /**
         * Returns this rather than a copy, so every create call yields the same instance and its
         * state. invokeSuspend hands the resume result to fn.
         */
        override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = this
        override fun invokeSuspend(result: Any?): Any? = fn(result)
    }
    private class Block2(fn: (Any?) -> Any?) : Block(fn), Function2<Any?, Any?, Any?> {
        /**
         * Yields, then applies fn to the first argument; the second argument is the continuation.
         */
        override fun invoke(p1: Any?, p2: Any?) = callSuspend(p2 as Continuation<Any?>) { yield(); fn(p1) }
    }
    private class Block1(fn: (Any?) -> Any?) : Block(fn), Function1<Any?, Any?> {
        /**
         * The single argument is the continuation, so fn gets null after one yield.
         */
        override fun invoke(p1: Any?) = callSuspend(p1 as Continuation<Any?>) { yield(); fn(null) }
    }

    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
    /**
     * Runs each task at once on the calling thread, so camera callbacks are delivered
     * synchronously inside the shadowOf(manager) calls.
     */
    private val exec = Executor { it.run() }
    private val threads = CameraThreads(lazyOf(exec), exec, null)
    /**
     * Reads ShadowCameraManager's static registeredCallbacks set by reflection, to tell whether a
     * body's availability callback is registered.
     */
    private fun callbacks() = ReflectionHelpers.getStaticField<Set<*>>(ShadowCameraManager::class.java, "registeredCallbacks")
    /**
     * The callbackFlow's ProducerScope is passed as the body's input, and whatever the body sends
     * becomes a flow value.
     */
    private fun cameraFlow(template: CameraCoroutine) = callbackFlow<Any?> { runHandMade { template.invoke(this, it) } }
    private fun logs() = ShadowLog.getLogsForTag("CXCP").map { it.msg }

    /** Collects [count] values of body [template]'s flow while [change] runs, then checks the callback is gone. */
    private fun availability(template: CameraCoroutine, count: Int, change: () -> Unit) = runBlocking {
        // Collection is started in async but runs only once the loop below yields, because
        // runBlocking uses a single thread.
        val got = async { cameraFlow(template).take(count).toList() }
        // Waits for registration before change runs, since camera changes made before the callback
        // exists would not reach it.
        while (callbacks().isEmpty()) yield()
        change()
        // take(count) cancels the flow after count values. The empty set shows the body
        // unregistered its callback on that cancellation.
        got.await().also { assertTrue(callbacks().isEmpty()) }
    }

    /**
     * The channelFlow's ProducerScope is the input. buffer(RENDEZVOUS) replaces its default
     * buffer, so each send in body 0 waits for the collector.
     */
    @Test
    fun body0SendsTheFlowIntoTheProducer() = runBlocking {
        val flow = ChannelBackedFlow(FlowAdapter(flowOf(1, 2, 3)))
        val sent = channelFlow<Any?> { assertEquals(Unit, run(CameraCoroutine(flow, done, 0), this)) }
        assertEquals(listOf(1, 2, 3), sent.buffer(kotlinx.coroutines.channels.Channel.RENDEZVOUS).toList())
    }

    /**
     * ForwardingFlow wraps the source, so body 1 delivers 1 and 2 just as upstream produced them.
     */
    @Test
    fun body1CollectsTheOperatorsUpstream() = runBlocking {
        val rec = Rec()
        assertEquals(Unit, run(CameraCoroutine(ForwardingFlow(FlowAdapter(flowOf(1, 2))), done, 1), rec))
        assertEquals(listOf(1, 2), rec.got)
    }

    @Test
    fun body2EmitsOneValue() = runBlocking {
        val rec = Rec()
        // Body 2 emits its input once to the collector it was built with.
        assertEquals(Unit, run(CameraCoroutine(rec, done, 2), "x"))
        assertEquals(listOf("x"), rec.got)
    }

    @Test
    fun bodies3And14FeedTheirHolders() = runBlocking {
        val holder3 = LatestValueHolder()
        val holder14 = LatestValueHolder()
        val seen = mutableListOf<Any?>()
        // Each source emits 1, yields, records its holder's current value, then emits 2. seen
        // shows the holder already held 1 after the first emit, and the holder ends at 2.
        fun into(holder: () -> Any?) = FlowAdapter(flow { emit(1); yield(); seen += holder(); emit(2) })
        assertEquals(Unit, run(CameraCoroutine(into { holder3.value }, holder3, done, 3), this))
        assertEquals(Unit, run(CameraCoroutine(into { holder14.value }, holder14, done, 14), this))
        assertEquals(listOf(1, 2, 1, 2), listOf(seen[0], holder3.value, seen[1], holder14.value))
    }

    @Test
    fun body4HandsTheItemToEveryCollector() = runBlocking {
        val got = mutableListOf<Any?>()
        val item = FanOutItem()
        val second = object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = Unit.also { got += "second" }
        }
        // Rec suspends in its yield, yet second records only after Rec's value. Body 4 therefore
        // feeds the collectors one after another in list order, resuming after each suspension.
        assertEquals(Unit, run(CameraCoroutine(listOf(Rec(got), second), done, 4), item))
        assertEquals(listOf(item, "second"), got)
    }

    @Test
    fun body5ReturnsTheBlocksResult() = runBlocking {
        // Block2 doubles the argument held by BlockArgument: 21 times 2 gives 42, which is
        // returned as the body's result.
        assertEquals(42, run(CameraCoroutine(Block2 { (it as Int) * 2 }, BlockArgument(21), done), this))
    }

    @Test
    fun body6SendsIntoTheTargetsChannel() = runBlocking {
        // With capacity 0, body 6's send cannot finish until the receive below takes the item,
        // which is why run is started in async.
        val target = ChannelTarget(kotlinx.coroutines.channels.Channel.RENDEZVOUS)
        val item = ChannelItem("v")
        val sent = async { run(CameraCoroutine(target, done, 6), item) }
        assertSame(item, target.channel.receive())
        assertEquals(Unit, sent.await())
    }

    @Test
    fun body7DrainsQueuedMessagesInOrder() = runBlocking {
        val rec = Rec()
        // 1 and 2 are queued before the drain starts. The pending count of 3 covers them and the 3
        // sent later, and the drain ends after all three are handled, leaving the count at 0.
        val channel = kotlinx.coroutines.channels.Channel<Any?>(kotlinx.coroutines.channels.Channel.UNLIMITED).apply { trySend(1); trySend(2) }
        val count = AtomicInteger(3)
        val actor = SerialActor(this, CameraCoroutine(rec, done, 2), Channel(channel), PendingCount(count))
        val drained = async { run(CameraCoroutine(actor, done, 7), this) }
        // Waits until both queued messages have reached rec, so 3 is sent while the drain is
        // waiting for more.
        while (rec.got.size < 2) yield()
        channel.send(3)
        assertEquals(Unit, drained.await())
        assertEquals(listOf(1, 2, 3), rec.got)
        assertEquals(0, count.get())
    }

    /**
     * Characteristics that advertise exactly one output size, for the given format.
     */
    private fun chars(format: Int, size: Size) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(format, size).build())
    }

    private suspend fun CoroutineScope.query(camera: CameraCharacteristics?, size: Size, closed: Boolean = false, none: Boolean = false): Any? {
        // none leaves CameraBackends without a backend, and closed marks the session closed;
        // errorPaths uses both.
        val backend = if (none) null else Camera2Backend(Camera2Backend.Scope(this), Camera2Backend.Work(kotlinx.coroutines.Job()), camera)
        val session = GraphSession(GraphSession.Context(AtomicReference(CameraBackends(emptyMap<Any, Any>(), backend)))).apply { this.closed = closed }
        // One YUV_420_888 stream at the given size with the STANDARD dynamic range, plus the
        // session parameter k=1 that appears in the log line.
        val config = FeatureCombination.SessionConfig(listOf(StreamConfig(listOf(OutputStreamConfig(size, ImageFormat.YUV_420_888, DynamicRangeProfiles.STANDARD)))), mapOf("k" to 1))
        return run(CameraCoroutine(FeatureCombinationQuery(session), FeatureCombination(config), done, 8), this)
    }

    @Test
    fun body8AnswersFromTheBackendsCheck() = runBlocking {
        // Lets Robolectric keep the CXCP debug lines. The 640x480 camera answers true for 640x480
        // and false for 1x1. Without characteristics the answer is also false, but it is logged as
        // UNKNOWN rather than UNSUPPORTED.
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        val camera = chars(ImageFormat.YUV_420_888, Size(640, 480))
        assertEquals(true, query(camera, Size(640, 480)))
        assertEquals(false, query(camera, Size(1, 1)))
        assertEquals(false, query(null, Size(640, 480)))
        val tail = " for sessionParameters = {k=1} and streams = [[size=%s, format=YUV_420_888, dynamicRangeProfile=1]]"
        assertEquals(listOf("SUPPORTED" to "640x480", "UNSUPPORTED" to "1x1", "UNKNOWN" to "640x480")
            .map { "FeatureCombinationQueryImpl#isSupported: result = ${it.first}" + tail.format(it.second) }, logs())
    }

    @Test
    fun body9CompletesTheDeferredWithTheBlocksOutcome() = runBlocking {
        // Runs once with success and once with failure. Body 9 returns Unit while source is still
        // open, leaving target incomplete; target later takes source's 7 or its exception message.
        for (failure in listOf(null, IllegalStateException("boom"))) {
            val source = kotlinx.coroutines.CompletableDeferred<Any?>()
            val target = CompletableDeferred()
            assertEquals(Unit, run(CameraCoroutine(Block1 { Deferred(source) }, target, done), this))
            assertFalse(target.completable.isCompleted)
            if (failure == null) source.complete(7) else source.completeExceptionally(failure)
            val outcome = runCatching { target.completable.await() }
            if (failure == null) assertEquals(7, outcome.getOrNull())
            else assertEquals(failure.message, (outcome.exceptionOrNull() as IllegalStateException).message)
        }
    }

    @Test
    fun body10ReportsAvailabilityChanges() {
        // Adding then removing camera "0" yields ("0", true) and then ("0", false), after which
        // take(2) ends the flow.
        val template = CameraCoroutine(AvailabilityMonitor(ValueProvider { manager }, threads), done, 10)
        val got = availability(template, 2) { shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()); shadowOf(manager).removeCamera("0") }
        assertEquals(listOf("0" to true, "0" to false), got)
    }

    @Test
    fun body11SendsTheCameraListOnChange() {
        // Body 11 sends the whole id list on a change, here listOf("0") after the add.
        val template = CameraCoroutine(CameraListHolder(threads, manager, FlowAdapter(flowOf())), done, 11)
        val got = availability(template, 1) { shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()) }
        assertEquals(listOf(listOf("0")), got)
    }

    @Test
    fun body12SendsTheCachedListFirst() {
        // Body 12 sends the cached list before any change, then the fresh list, and replaces
        // cachedIds with the fresh list.
        val source = CameraIdSource(ValueProvider { manager }, threads).apply { cachedIds = listOf("cached") }
        val got = availability(CameraCoroutine(source, done, 12), 2) { shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()) }
        assertEquals(listOf(listOf("cached"), listOf("0")), got)
        assertEquals(listOf("0"), source.cachedIds)
    }

    @Test
    fun body13DispatchesEachKindToItsHandler() = runBlocking {
        val handler = RequestHandler()
        val requests = listOf(u.r3_2(), u.o3_2(), u.q3_2(), u.p3_2())
        // The handler must record all four requests in the order given.
        for (request in requests) assertEquals(Unit, run(CameraCoroutine(handler, done, 13), request))
        assertEquals(requests, handler.handled)
    }

    @Test
    fun body15LogsAndProcessesTheItem() = runBlocking {
        val rec = Rec()
        // Body 15 logs the item, then passes it to the inner body-2 template, which emits it to
        // rec.
        assertEquals(Unit, run(CameraCoroutine(PruningProcessingQueue(CameraCoroutine(rec, done, 2)), "item", done), this))
        assertEquals(listOf("item"), rec.got)
        assertEquals(listOf("PruningProcessingQueue: Processing item"), logs())
    }

    @Test
    fun errorPaths() = runBlocking<Unit> {
        // A pending count of 0 makes body 7 fail its check before anything is drained.
        val zero = SerialActor(this, null, null, PendingCount(AtomicInteger(0)))
        suspend fun message(block: suspend () -> Any?) = runCatching { block() }.exceptionOrNull()!!.let { it.javaClass to it.message }
        val ise = IllegalStateException::class.java
        assertEquals(ise to "Check failed.", message { run(CameraCoroutine(zero, done, 7), this) })
        // A closed session fails with check's default message, and a missing backend fails with
        // the null-check message.
        assertEquals(ise to "Check failed.", message { query(null, Size(1, 1), closed = true) })
        assertEquals(ise to "Required value was null.", message { query(null, Size(1, 1), none = true) })
        // Body 13 accepts only request objects; a String input fails its cast, thrown straight
        // from invoke.
        assertThrows(ClassCastException::class.java) { CameraCoroutine(RequestHandler(), done, 13).invoke("other", done) }
    }
}
