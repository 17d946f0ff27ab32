// Stand-in for the support library's debug logger; Android's Log writes the line.
package android.support.v4.media.session

import android.util.Log

object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
