/*
 * Runs one of two suspend computations chosen by variant: 0 pairs the owner's loaded result, or an
 * ErrorResult on failure, with the lock flag; any other variant wraps the owner's value in a
 * ValueState.
 */
package app.counter

class BoolResultCoroutine(
    private val owner: ControlSession,
    private val defaultValue: Int,
    private val variant: Int,
) {
    suspend fun execute(lock: Boolean): Any? =
        when (variant) {
            0 -> {
                val result = try {
                    ControlSession.loadResult(owner, lock)
                } catch (e: Throwable) {
                    // The counter is only read when the flag is set.
                    ErrorResult(e, if (!lock) defaultValue else owner.counter().current())
                }
                Pair(result, lock)
            }
            else -> {
                val value = owner.loadValue()
                // A null value gets hash 0.
                ValueState(
                    value,
                    value?.hashCode() ?: 0,
                    if (!lock) defaultValue else owner.counter().current(),
                )
            }
        }
}
