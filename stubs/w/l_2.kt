// Stand-in for the camera pipeline's camera threads: a lazy executor, a plain executor and the camera Handler.
package w

import android.os.Handler
import java.util.concurrent.Executor

class l_2(@JvmField val h: Lazy<Executor>, @JvmField val e: Executor, private val handler: Handler?) {
    fun a(): Handler? = handler
}
