// Stand-in for the coroutine library's Continuation (short name); Kotlin's own Continuation does the work.
package g6

typealias c_2 = kotlin.coroutines.Continuation<Any?>
