/*
 * Exercises the several RequestHolder constructors. One is a batching loop that hands queued
 * requests to a BatchConsumer and reports leftovers to a FailureCallback on failure or
 * cancellation. Others cover building an OutputConfig from camera metadata, a font request's text
 * form, a factory that builds a new DefaultScheduler per get, linking a dual-camera output edge to
 * a SurfaceProcessor, and a builder that needs five fields. Robolectric supplies Android types
 * such as Surface and the main Looper.
 */
package app.util.request

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import android.view.Surface
import camera.DynamicRange
import camera.InstanceProvider
import camera.OutputTransform
import config.CameraConfig
import config.CameraMetadata
import config.SessionOptions
import coroutine.ContinuationImpl
import coroutine.callSuspend
import coroutine.runHandMade
import dual.DualOutConfig
import dual.SideConfig
import dual.SurfaceProcessor
import factory.Factory
import graph.BatchConsumer
import graph.GraphConfig
import graph.QueuedRequest
import impl.CameraSource
import impl.SurfaceEndpoint
import impl.SurfaceOutputConfig
import inject.ValueProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import listener.FailureCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pipe.CameraHandle
import processor.DualSurfaceOutput
import processor.StreamSpec
import processor.SurfaceEdge
import registry.Registry
import scheduler.DefaultScheduler
import session.CameraMetadataProvider
import session.CameraProviders
import session.OutputConfig
import session.OutputSpec
import store.EventStore
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class RequestHolderTest {
    /** The caller's own frame around the batching loop: it passes the loop's outcome on. */
    private class Caller(completion: Continuation<Any?>) : ContinuationImpl(completion) {
        /**
         * Passes a plain result through and unwraps a Result, so a failure of the batching loop is
         * thrown to the test's runCatching.
         */
        override fun invokeSuspend(result: Any?): Any? = if (result is Result<*>) result.getOrThrow() else result
    }

    /**
     * Runs collectBatches with a Caller frame as its continuation, adapted into a suspend call.
     */
    private suspend fun collect(holder: RequestHolder) = runHandMade { RequestHolder.collectBatches(holder, Caller(it)) }

    private fun consumer(body: suspend (ArrayDeque<Any?>) -> Any?) = object : BatchConsumer {
        // Every consume yields first, so the loop always meets a real suspension before the body
        // runs.
        override fun consume(requests: ArrayDeque<Any?>, continuation: Continuation<Any?>) =
            callSuspend(continuation) { yield(); body(requests) }
    }

    @Test
    fun batchesReachTheConsumer() = runBlocking {
        val batches = mutableListOf<List<Any?>>()
        // The consumer records each batch and removes only its head, so the loop calls it again
        // with the rest. Three queued requests give [r0, r1, r2], then [r1, r2], then [r2].
        val holder = RequestHolder(null, consumer { batches += it.toList(); it.removeFirst() })
        val r = List(4) { QueuedRequest() }
        r.take(3).forEach { assertTrue(holder.accepts(it)) }
        val job = launch { collect(holder) }
        while (batches.size < 3) yield()
        // r3 arrives after the queue has emptied and forms its own batch. The loop never ends on
        // its own, so the job is cancelled.
        holder.accepts(r[3])
        while (batches.size < 4) yield()
        job.cancel()
        assertEquals(listOf(r.take(3), r.subList(1, 3), listOf(r[2]), listOf(r[3])), batches)
    }

    @Test
    fun failureHandsPendingRequestsToTheListener() = runBlocking {
        val told = mutableListOf<Any?>()
        val listener = object : FailureCallback {
            override fun invoke(p1: Any?): Any? = told.add(p1)
        }
        val holder = RequestHolder(listener, consumer { throw IllegalStateException("boom") })
        val (a, b, c) = List(3) { QueuedRequest() }
        // a and b are queued before the loop starts, and c after its first suspension. When
        // consume throws, all three reach the listener in one list, later accepts return false,
        // and the loop ends with the consumer's exception.
        listOf(a, b).forEach(holder::accepts)
        var ended: Throwable? = null
        val loop = launch { ended = runCatching { collect(holder) }.exceptionOrNull() }
        yield()
        holder.accepts(c) // still in the channel when consume fails
        loop.join()
        assertEquals(listOf(listOf(a, b, c)), told)
        assertFalse(holder.accepts(QueuedRequest()))
        assertEquals(IllegalStateException::class, ended!!::class)
        assertEquals("boom", ended!!.message)

        // A request handed to a receive that is then cancelled is reported on its own.
        told.clear()
        // consume is never called, so the listener hears only about the request the cancelled
        // receive was given.
        val cancelled = RequestHolder(listener, consumer { error("not reached") })
        val job = launch { collect(cancelled) }
        yield()
        val request = QueuedRequest()
        cancelled.accepts(request)
        job.cancel()
        job.join()
        assertEquals(listOf(listOf(request)), told)
    }

    /**
     * Shared fixtures that the output-config tests expect to find unchanged inside the
     * OutputConfig.
     */
    private val spec = OutputSpec()
    private val handle = CameraHandle()
    private val graph = GraphConfig()
    private val options = SessionOptions()
    private val none = emptyMap<Any, Any>()

    @Test
    fun outputConfigRecordsSupportFromMetadata() {
        // Camera "0" reports support, "1" does not, and "2" has no metadata; the last two both
        // give supported false. The 3 from CameraConfig and the map passed in appear unchanged in
        // the expected OutputConfig.
        val metadata = mapOf("0" to CameraMetadata(true), "1" to CameraMetadata(false))
        val source = object : CameraMetadataProvider {
            override fun getMetadata(id: String) = metadata[id]
        }
        fun build(id: String) = RequestHolder(handle, CameraConfig(id, 3, Any()), graph, CameraProviders(Any(), source), options)
            .toOutputConfig(spec, mapOf(1 to 2), none)
        assertEquals(OutputConfig(spec, handle, 3, mapOf(1 to 2), none, graph, options, true), build("0"))
        assertFalse(build("1").supported)
        assertFalse(build("2").supported)
    }

    @Test
    fun outputConfigChecksControllerAndSettingsBeforeMetadata() {
        val asked = mutableListOf<String>()
        val source = object : CameraMetadataProvider {
            override fun getMetadata(id: String): CameraMetadata? = null.also { asked += id }
        }
        // A null controller or null settings throws NullPointerException. asked staying empty
        // shows both are checked before any metadata lookup.
        for ((controller, settings) in listOf(null to Any(), Any() to null)) {
            val holder = RequestHolder(handle, CameraConfig("0", 0, settings), graph, CameraProviders(controller, source), options)
            assertThrows(NullPointerException::class.java) { holder.toOutputConfig(spec, none, none) }
        }
        assertEquals(emptyList<String>(), asked)
    }

    @Test
    fun fontRequestDescribesItself() {
        val request = RequestHolder("a", "b", null, listOf(listOf(byteArrayOf(1, 2, 3)), emptyList<ByteArray>()))
        // Each inner certificate list prints as a bracketed group and an empty one as [ ].
        // mCertificatesArray: 0 follows the closing brace with no separator.
        val expected = "FontRequest {mProviderAuthority: a, mProviderPackage: b, mQuery: null, mCertificates: [ \"AQID\n\" ] [ ]}"
        assertEquals(expected + "mCertificatesArray: 0", request.toString())
    }

    @Test
    fun factoryBuildsANewSchedulerOnEachGet() {
        var asks = 0
        fun provider(value: Any) = object : ValueProvider {
            override fun get(): Any = value.also { asks++ }
        }
        val instance = object : InstanceProvider {
            override fun get(): Any = this.also { asks++ }
        }
        val values = listOf(Executor { }, object : Registry {}, instance, object : EventStore {}, object : EventStore {})
        // Five providers are each asked once per get, so two gets make 10 asks. The second
        // scheduler holds exactly the five supplied values, since the InstanceProvider returns
        // itself.
        val factory: Factory = RequestHolder(provider(values[0]), provider(values[1]), instance, provider(values[3]), provider(values[4]))
        val first = factory.get()
        val second = factory.get() as DefaultScheduler
        assertNotSame(first, second)
        assertEquals(10, asks)
        assertEquals(values, listOf(second.executor, second.registry, second.instance, second.firstStore, second.secondStore))
    }

    @Test
    fun linkedEdgeDeliversItsOutputToTheProcessor() {
        val received = mutableListOf<DualSurfaceOutput>()
        val processor = object : SurfaceProcessor {
            override fun onOutputSurface(output: DualSurfaceOutput) {
                received += output
            }
        }
        val (camA, camB) = List(2) { object : CameraSource {} }
        val inA = SurfaceEdge(StreamSpec(Size(640, 480)), true)
        val inB = SurfaceEdge(StreamSpec(Size(320, 240)), false)
        val out = SurfaceEdge(StreamSpec(Size(1280, 720)), false)
        val key = DualOutConfig(SideConfig(Rect(0, 0, 64, 48), 90, true, ImageFormat.PRIVATE), SideConfig(Rect(0, 0, 32, 24), 0, false, ImageFormat.YUV_420_888))
        val entry = mapOf(key to out).entries.single()
        val holder = RequestHolder(camA, camB, processor)
        holder.linkOutputEdge(camA, camB, inA, inB, entry)
        // Linking the same consumer a second time is rejected.
        val twice = assertThrows(IllegalStateException::class.java) { holder.linkOutputEdge(camA, camB, inA, inB, entry) }
        assertEquals("Consumer can only be linked once.", twice.message)

        val surface = Surface(SurfaceTexture(0))
        // After the output surface is provided, the main looper is idled so work queued there runs
        // before the check. The primary transform gets input A's size, crop, camera, rotation and
        // mirroring, the secondary has no camera, and size and format come from the output edge
        // and the first side.
        out.settableSurface.provide(surface)
        shadowOf(Looper.getMainLooper()).idle()
        val primary = OutputTransform(Size(640, 480), Rect(0, 0, 64, 48), camA, 90, true)
        val secondary = OutputTransform(Size(320, 240), Rect(0, 0, 32, 24), null, 0, false)
        assertEquals(listOf(DualSurfaceOutput(surface, ImageFormat.PRIVATE, Size(1280, 720), primary, secondary)), received)
    }

    @Test
    fun buildNeedsAllFiveFields() {
        // Only tertiary and quaternary are set, so build names the other three missing fields in
        // this order. Once they are set, the config holds all five.
        val holder = RequestHolder(0).apply { tertiary = 1; quaternary = 2 }
        val missing = assertThrows(IllegalStateException::class.java) { holder.build() }
        assertEquals("Missing required properties: surface sharedSurfaces dynamicRange", missing.message)
        val surface = SurfaceEndpoint()
        val range = DynamicRange()
        holder.apply { primary = surface; secondary = emptyList<Any>(); quinary = range }
        assertEquals(SurfaceOutputConfig(surface, emptyList<Any>(), 1, 2, range), holder.build())
    }
}
