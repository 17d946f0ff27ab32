// Stand-in for the coroutine library's Continuation; Kotlin's own Continuation does the work.
package continuation

typealias Continuation = kotlin.coroutines.Continuation<Any?>
