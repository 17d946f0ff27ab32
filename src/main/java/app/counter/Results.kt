/*
 * Data classes compared by their fields, as the tests' assertEquals rely on, plus the suspend
 * receiver that an increment hands its value to.
 */
package app.counter

data class ErrorResult(val error: Throwable, val count: Int)

data class ValueState(val value: Any?, val hash: Int, val count: Int)

data class CounterEvent(val value: Any?, val hash: Int, val count: Int)

/** Receives the value of a counter increment. */
interface ValueReceiver {
    suspend fun receive(value: Any?)
}
