// Stand-in for the camera pipeline's camera requests and their handler, which records what it handled.
package camera

import kotlin.coroutines.Continuation
import u.o3_2
import u.p3_2
import u.q3_2
import u.r3_2

abstract class CameraRequest

/** One handler method per request kind; [handled] lists each request in the order handled. */
class RequestHandler {
    @JvmField val handled = mutableListOf<CameraRequest>()

    fun handle(request: r3_2, continuation: Continuation<Any?>): Any? = record(request)

    fun handle(request: o3_2, continuation: Continuation<Any?>): Any? = record(request)

    fun handle(request: q3_2, continuation: Continuation<Any?>): Any? = record(request)

    fun handle(request: p3_2, continuation: Continuation<Any?>): Any? = record(request)

    private fun record(request: CameraRequest): Any? {
        handled += request
        return Unit
    }
}
