/*
 * Checks the counter-side coroutines against a controller whose count starts at 5. It covers how
 * BoolResultCoroutine reports a load failure or a result, how CancelFocusCoroutine loads through a
 * session or resets focus on a camera graph, and when CounterIncrement posts an event. JUnit makes
 * a new instance per test, so each test starts from 5.
 */
package app.counter

import android.hardware.camera2.params.MeteringRectangle
import app.camera.CameraGraphHolder
import graph.CameraGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class CounterTest {
    private val controller = CounterController().apply { (counter.value as AtomicInteger).set(5) }

    @Test
    fun boolResultLoadsTheResultOrReportsTheFailureWithTheCount() = runBlocking {
        var fail = true
        val session = ControlSession(controller) { if (fail) throw IllegalStateException("load") else "v" }
        // With true, the failure's count is the controller's 5; with false, it is the 9 given to
        // the constructor.
        val failed = BoolResultCoroutine(session, 9, 0).execute(true) as Pair<*, *>
        assertEquals("load", (failed.first as ErrorResult).error.message)
        assertEquals(5, (failed.first as ErrorResult).count)
        assertEquals(9, ((BoolResultCoroutine(session, 9, 0).execute(false) as Pair<*, *>).first as ErrorResult).count)
        fail = false
        // Once the loader succeeds, true yields the value paired with true. False with a last
        // argument of 1 yields a ValueState of the value, its hashCode and 9.
        assertEquals(Pair("v", true), BoolResultCoroutine(session, 9, 0).execute(true))
        assertEquals(ValueState("v", "v".hashCode(), 9), BoolResultCoroutine(session, 9, 1).execute(false))
    }

    @Test
    fun cancelFocusUnlocksThenWritesTheDefaultRegions() = runBlocking {
        val session = ControlSession(controller) { throw IllegalStateException("closed") }
        val loaded = CancelFocusCoroutine(session, 0).execute() as Pair<*, *>
        // Only the count is really compared, because the expected ErrorResult reuses the actual
        // error.
        assertEquals(ErrorResult((loaded.first as ErrorResult).error, 5), loaded.first)

        val graph = CameraGraph()
        // Kind 1 on a camera graph returns a Deferred that completes OK. By then 3A is unlocked
        // and the AF, AE and AWB regions are each one zero-sized rectangle with weight DONT_CARE.
        val result = CancelFocusCoroutine(CameraGraphHolder(CameraGraph.Context(graph)), 1).execute() as kotlinx.coroutines.Deferred<*>
        assertEquals(CameraGraph.Status.OK, result.await())
        assertFalse(graph.session.locked3A)
        val reset = listOf(MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE))
        assertEquals(reset, graph.session.afRegions)
        assertEquals(reset, graph.session.aeRegions)
        assertEquals(reset, graph.session.awbRegions)

        graph.closed = true
        // A closed graph yields the shared canceledResult itself, checked by identity.
        assertSame(CameraGraphHolder.canceledResult, CancelFocusCoroutine(CameraGraphHolder(CameraGraph.Context(graph)), 1).execute())
    }

    @Test
    fun counterIncrementPostsAnEventOnlyWhenUnchanged() = runBlocking {
        val holder = Ref.IntRef()
        val received = mutableListOf<Any?>()
        val receiver = object : ValueReceiver {
            override suspend fun receive(value: Any?) { received += value }
        }
        // holder takes the controller's count plus one, 6, not its own starting 0. True posts a
        // CounterEvent with that count; false increments to 7 and posts nothing. The receiver gets
        // both values.
        CounterIncrement(holder, controller, "x", true)(receiver)
        assertEquals(6, holder.element)
        assertEquals(CounterEvent("x", "x".hashCode(), 6), controller.events.tryReceive().getOrNull())
        CounterIncrement(holder, controller, null, false)(receiver)
        assertEquals(7, holder.element)
        assertEquals(listOf("x", null), received)
        assertNull(controller.events.tryReceive().getOrNull())
    }
}
