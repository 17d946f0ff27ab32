// Stand-in for the camera pipeline's camera handle and the frame of the batching loop.
package pipe

import app.util.request.RequestHolder
import coroutine.ContinuationImpl
import kotlin.coroutines.Continuation

class CameraHandle

class CollectContinuation(@JvmField val holder: RequestHolder, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField var label = 0
    @JvmField var savedSize = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return RequestHolder.collectBatches(holder, this)
    }
}
