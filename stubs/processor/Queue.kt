// Stand-in for the camera pipeline's PruningProcessingQueue and deferred surface.
package processor

import futures.ListenableFuture

/** The queue's [processor] and the items pending for it. */
class PruningProcessingQueue(@JvmField var processor: Any?, @JvmField val pending: MutableList<Any?> = mutableListOf())

/** A future of its Surface. */
class DeferredSurface {
    private val surface = ListenableFuture()

    fun getSurface(): ListenableFuture = surface
}
