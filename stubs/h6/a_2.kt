// Stand-in for the coroutine library's suspension marker (short name); the same value as intrinsics.CoroutineSingletons.
package h6

typealias a_2 = intrinsics.CoroutineSingletons
