// Stand-in for the runtime's element deque and the request holder's undelivered-element lambda.
package collections

import app.util.request.RequestHolder
import functions.Invokable1

typealias ElementDeque = kotlin.collections.ArrayDeque<Any?>

/** Index 10, the only one used: reports an undelivered request to the holder's listener as a list of one. */
class CapturingLambda(index: Int, private val captured: Any?) : Invokable1 {
    override fun invoke(p1: Any?): Any? {
        ((captured as RequestHolder).primary as Invokable1).invoke(listOf(p1))
        return Unit
    }
}
