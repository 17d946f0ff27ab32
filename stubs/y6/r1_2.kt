// Stand-in for the coroutine library's scope coroutine of coroutineScope { }: the frame it resumes.
package y6

import kotlin.coroutines.CoroutineContext

class r1_2(@JvmField val uCont: g6.c_2, context: CoroutineContext)
