/*
 * Checks that FlowScope lets only the latest value's transform finish, using a hand-made Flow over
 * a kotlinx flow and a Function3 transform.
 */
package app.scope.flow

import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import stream.Flow
import stream.FlowCollector

class FlowScopeTest {
    @Test
    fun onlyTheLatestValuesTransformFinishes() = runTest {
        // runTest skips delays in virtual time. Value 1 arrives at 0 and its 50 ms transform is
        // cancelled when 2 arrives at 10. Value 2 finishes at 60, before 3 arrives at 110, and 3
        // finishes at 160, giving 20 and 30.
        val upstream = flow { emit(1); delay(10); emit(2); delay(100); emit(3) }
        val source = object : Flow {
            override fun collect(collector: FlowCollector, continuation: Continuation<Any?>) =
                callSuspend(continuation) { upstream.collect { v -> runHandMade { collector.emit(v, it) } } }
        }
        val transform = object : Function3<Any?, Any?, Any?, Any?> {
            override fun invoke(p1: Any?, p2: Any?, p3: Any?) = callSuspend(p3 as Continuation<Any?>) {
                delay(50)
                runHandMade { (p1 as FlowCollector).emit(p2 as Int * 10, it) }
            }
        }
        val seen = mutableListOf<Any?>()
        val collector = object : FlowCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>): Any? { seen += value; return Unit }
        }
        runHandMade { FlowScope(source, transform).collect(collector, it) }
        assertEquals(listOf(20, 30), seen)
    }
}
