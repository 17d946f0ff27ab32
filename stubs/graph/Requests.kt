// Stand-in for the camera pipeline's queued request, graph config and batch consumer.
package graph

import kotlin.coroutines.Continuation

class QueuedRequest

class GraphConfig

/** A hand-made suspend function: removes from [requests] the ones it took; returns, or suspends and resumes [continuation]. */
interface BatchConsumer {
    fun consume(requests: ArrayDeque<Any?>, continuation: Continuation<Any?>): Any?
}
