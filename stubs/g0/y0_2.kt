// Stand-in for the camera pipeline's deferred surface: a future of its Surface.
package g0

import futures.ListenableFuture

class y0_2 {
    private val surface = ListenableFuture()

    fun c(): ListenableFuture = surface
}
