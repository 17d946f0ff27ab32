// Stand-in for the runtime's collectionSizeOrDefault and the request holder's undelivered-element lambda.
package collections

import app.util.request.RequestHolder

/** Index 10, the only one used: reports an undelivered request to the holder's listener as a list of one. */
class CapturingLambda(index: Int, private val captured: Any?) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        ((captured as RequestHolder).primary as Function1<Any?, Any?>).invoke(listOf(p1))
        return Unit
    }
}

object CollectionSizes {
    /**
     * Fixed default 10; the standard library passes it in.
     */
    fun sizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}
