// Stand-in for the coroutine library's scope coroutine of coroutineScope { }: the frame to resume and its context.
package y6

import kotlin.coroutines.CoroutineContext

class r1_2(@JvmField val uCont: g6.c_2, @JvmField val context: CoroutineContext)
