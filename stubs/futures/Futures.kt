// Stand-in for the camera library's listenable futures; CompletableFuture does the work.
package futures

import coroutine.callSuspend
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation

open class ListenableFuture : CompletableFuture<Any?>() {
    /** Runs [listener] on [executor] once this future is done. */
    fun addListener(executor: Executor, listener: Runnable) {
        whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}

interface AsyncFunction {
    fun apply(input: Any?): ListenableFuture
}

interface FutureCallback {
    fun onSuccess(result: Any?)

    fun onFailure(t: Throwable)
}

/** A future of the list of [futures]' values, in order; a failed input fails it only when [allMustSucceed], else gives null. */
class ListFuture(futures: List<*>, allMustSucceed: Boolean, executor: Executor) : ListenableFuture() {
    /**
     * Cancelling this future leaves the input futures running, whereas the library's list future
     * cancels each of its inputs when it is cancelled.
     */
    init {
        val values = arrayOfNulls<Any?>(futures.size)
        val left = AtomicInteger(futures.size)
        if (futures.isEmpty()) complete(values.asList())
        futures.forEachIndexed { index, input ->
            (input as ListenableFuture).addListener(executor) {
                val outcome = runCatching { input.get() }
                val error = outcome.exceptionOrNull()
                if (error != null && allMustSucceed) completeExceptionally((error as? ExecutionException)?.cause ?: error)
                values[index] = outcome.getOrNull()
                if (left.decrementAndGet() == 0) complete(values.asList())
            }
        }
    }
}

object Futures {
    fun directExecutor(): Executor = Executor { it.run() }

    fun await(future: ListenableFuture, continuation: Continuation<Any?>): Any? = callSuspend(continuation) { future.await() }

    /** A future with the outcome of [input]; cancelling it leaves [input] alone. */
    fun nonCancellationPropagating(input: ListenableFuture): ListenableFuture =
        ListenableFuture().also { output -> input.whenComplete { v, e -> if (e != null) output.completeExceptionally(e) else output.complete(v) } }

    /** On [executor], feeds the value of [input] to [function]; the result follows the future it returns. */
    fun transformAsync(input: ListenableFuture, function: AsyncFunction, executor: Executor): ListenableFuture {
        // Cancelling the returned future leaves the input future and the function's future
        // running, whereas the library's transformAsync passes the cancellation on to both of
        // them.
        val output = ListenableFuture()
        input.whenCompleteAsync({ value, error ->
            if (error != null) {
                output.completeExceptionally(error)
            } else {
                try {
                    function.apply(value).whenComplete { v, e -> if (e != null) output.completeExceptionally(e) else output.complete(v) }
                } catch (e: Throwable) {
                    output.completeExceptionally(e)
                }
            }
        }, executor)
        return output
    }
}

/** Index 0, the only one used: hands the outcome of the done [future] to [callback]. */
class CallbackListener(index: Int, private val future: ListenableFuture, private val callback: FutureCallback) : Runnable {
    override fun run() {
        val value = try {
            future.get()
        } catch (e: ExecutionException) {
            return callback.onFailure(e.cause ?: e)
        } catch (e: java.util.concurrent.CancellationException) {
            return callback.onFailure(e)
        }
        callback.onSuccess(value)
    }
}
