// Stand-in for the support library's log switches; Android's Log decides.
package android.support.v4.media.session

import android.util.Log

object a_2 {
    fun e(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    fun i(): Boolean = Log.isLoggable("CXCP", Log.WARN)
}
