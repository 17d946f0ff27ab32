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
import stream.Flow
import stream.FlowCollector

/** The README's example: a scoped flow keeps only the latest value's transform, then a guarded load. */
fun main() = runBlocking {
    val values = flow { emit(1); delay(10); emit(2); delay(100); emit(3) }
    val source = object : Flow {
        override fun collect(collector: FlowCollector, continuation: Continuation<Any?>) =
            callSuspend(continuation) { values.collect { v -> runHandMade { collector.emit(v, it) } } }
    }
    val timesTen = object : Function3<Any?, Any?, Any?, Any?> {
        override fun invoke(p1: Any?, p2: Any?, p3: Any?) = callSuspend(p3 as Continuation<Any?>) {
            delay(50)
            runHandMade { (p1 as FlowCollector).emit(p2 as Int * 10, it) }
        }
    }
    val printer = object : FlowCollector {
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = println("transformed: $value")
    }
    runHandMade { FlowScope(source, timesTen).collect(printer, it) }

    val session = ControlSession(CounterController()) { "loaded" }
    println("load: " + BoolResultCoroutine(session, 0, 0).execute(true))
}
