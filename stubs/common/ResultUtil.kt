// Stand-in for the runtime's result check of hand-made state machines.
package common

object ResultUtil {
    /** Throws the exception of a failed kotlin.Result; any other value passes. */
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
    }
}
