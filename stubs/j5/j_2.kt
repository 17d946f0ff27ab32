// Stand-in for the runtime's error helpers (short name); each one throws.
package j5

object j_2 {
    fun i(message: String): Nothing = errors.ErrorUtil.illegalState(message)

    fun b(): Nothing = throw IllegalArgumentException()

    fun h(value: Any?, prefix: String): Nothing = errors.ErrorUtil.illegalState(prefix + value)
}
