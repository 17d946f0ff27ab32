// Stand-in for the coroutine library's CoroutineScope (short name); a kotlinx scope is wrapped by delegation.
package y6

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

interface v_2 : CoroutineScope {
    fun e(): CoroutineContext = coroutineContext

    companion object {
        fun of(scope: CoroutineScope): v_2 = scope as? v_2 ?: object : v_2, CoroutineScope by scope {}
    }
}
