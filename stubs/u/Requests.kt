// Stand-in for the camera pipeline's request kinds (u1_2 and its four subtypes) and their handler n3_2, which records what it handled.
package u

import kotlin.coroutines.Continuation


sealed class u1_2

class r3_2 : u1_2()

class o3_2 : u1_2()

class q3_2 : u1_2()

class p3_2 : u1_2()

/** One handler method per request kind; [handled] lists each request with the method that took it. */
class n3_2 {
    @JvmField val handled = mutableListOf<Pair<String, u1_2>>()

    fun h(request: r3_2, continuation: Continuation<Any?>): Any? = handle("h", request)

    fun e(request: o3_2, continuation: Continuation<Any?>): Any? = handle("e", request)

    fun g(request: q3_2, continuation: Continuation<Any?>): Any? = handle("g", request)

    fun f(request: p3_2, continuation: Continuation<Any?>): Any? = handle("f", request)

    private fun handle(method: String, request: u1_2): Any? {
        handled += method to request
        return Unit
    }
}
