// Stand-in for the camera library's futures (short names of futures.Futures and futures.ListFuture).
package l0

import futures.ListenableFuture

object f {
    fun d(future: ListenableFuture): ListenableFuture = futures.Futures.nonCancellationPropagating(future)
}

typealias i_2 = futures.ListFuture
