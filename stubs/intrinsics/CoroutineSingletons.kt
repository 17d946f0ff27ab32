// Stand-in for the coroutine library's suspension marker of hand-made state machines.
package intrinsics

enum class CoroutineSingletons { COROUTINE_SUSPENDED }
