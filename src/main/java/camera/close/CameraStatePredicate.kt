/*
 * A two-argument suspend lambda used as a predicate over camera states. invoke makes a copy
 * holding the state, then evaluates it at once without suspending and returns a Boolean.
 */
package camera.close

import camera.CameraStateClosed
import camera.CameraStateClosing
import camera.CameraStateOpen
import common.ResultUtil
import coroutine.SuspendLambda
import kotlin.coroutines.Continuation

/** Camera state predicates: kind 2 accepts the closed state, kind 4 any outcome of opening. */
class CameraStatePredicate(arity: Int, completion: Continuation<Any?>?, private val kind: Int) : SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {
    private var state: Any? = null

    /**
     * Builds a fresh copy per call so each evaluation has its own state field; the copy keeps
     * kind.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p2 as Continuation<Any?>, p1) as CameraStatePredicate).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = CameraStatePredicate(2, completion, kind).also { it.state = value }

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtil.throwOnFailure(result)
        // Example: kind 2 rejects CameraStateOpen, while any other kind accepts it along with
        // CameraStateClosing and CameraStateClosed. Every other value, including null, gives
        // false.
        return if (kind == 2) state is CameraStateClosed else state is CameraStateOpen || state is CameraStateClosing || state is CameraStateClosed
    }
}
