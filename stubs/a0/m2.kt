// Stand-in for the runtime's exhaustive-when failure.
package a0

object m2 {
    fun e(): Nothing = throw NoWhenBranchMatchedException()
}
