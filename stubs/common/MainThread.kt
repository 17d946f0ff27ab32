// Stand-in for the camera library's main-thread executor and checks; Android's Looper and Handler do the work.
package common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object CameraExecutors {
    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object ThreadChecks {
    fun checkMainThread() = check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
}

object Preconditions {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
