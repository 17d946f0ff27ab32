// Stand-in for the runtime's error helper.
package errors

object ErrorUtil {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
