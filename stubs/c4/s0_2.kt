// Stand-in for the runtime's result check (short name); common.ResultUtil does the work.
package c4

object s0_2 {
    fun b(result: Any?) = common.ResultUtil.throwOnFailure(result)
}
