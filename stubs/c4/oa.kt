// Stand-in for the camera pipeline's deferred propagation: the target completes as the source does.
package c4

import kotlinx.coroutines.ExperimentalCoroutinesApi

object oa {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun b(source: y6.b0_2, target: y6.n_2) {
        source.deferred.invokeOnCompletion { cause ->
            if (cause == null) target.completable.complete(source.deferred.getCompleted())
            else target.completable.completeExceptionally(cause)
        }
    }
}
