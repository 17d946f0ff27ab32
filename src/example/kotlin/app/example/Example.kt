/*
 * Runs two demos in one blocking coroutine. First, a scoped flow: the source emits 1, 2 and 3 at
 * 0, 10 and 110 ms, and each transform waits 50 ms, so value 1's transform is cancelled when 2
 * arrives at 10 ms and only 20 and 30 are printed. Second, a single load through a ControlSession
 * whose loader always returns "loaded".
 */
package app.example

import app.counter.BoolResultCoroutine
import app.counter.ControlSession
import app.counter.CounterController
import app.scope.flow.FlowScope
import coroutine.callSuspend
import coroutine.runHandMade
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import stream.FlowAdapter
import stream.FlowCollector

/** The README's example: a scoped flow keeps only the latest value's transform, then a guarded load. */
fun main() = runBlocking {
    val source = FlowAdapter(flow { emit(1); delay(10); emit(2); delay(100); emit(3) })
    // The lambda takes three Any? parameters, so it is a Function3 that FlowScope can hold as its
    // untyped transform.
    val timesTen = { collector: Any?, value: Any?, continuation: Any? ->
        callSuspend(continuation as Continuation<Any?>) {
            delay(50)
            runHandMade { (collector as FlowCollector).emit(value as Int * 10, it) }
        }
    }
    val printer = object : FlowCollector {
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = println("transformed: $value")
    }
    // Only the latest value's transform finishes: prints 20 and 30.
    runHandMade { FlowScope(source, timesTen).collect(printer, it) }

    val session = ControlSession(CounterController()) { "loaded" }
    println("load: " + BoolResultCoroutine(session, 0, 0).execute(true))   // (loaded, true)
}
