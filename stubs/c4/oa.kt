// Stand-in for the camera pipeline's deferred propagation: the target completes as the source does.
package c4

import job.CompletableDeferred
import job.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

object oa {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun b(source: Deferred, target: CompletableDeferred) {
        source.deferred.invokeOnCompletion { cause ->
            if (cause == null) target.completable.complete(source.deferred.getCompleted())
            else target.completable.completeExceptionally(cause)
        }
    }
}
