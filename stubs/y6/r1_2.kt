// Stand-in for the coroutine library's scope coroutine of coroutineScope { }: the frame it resumes.
package y6

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class r1_2(@JvmField val uCont: Continuation<Any?>, context: CoroutineContext)
