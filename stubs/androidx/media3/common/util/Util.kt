// Stand-in for androidx.media3's Util and BitmapLoader: looper helpers and the artwork loader type.
package androidx.media3.common.util

import android.os.Handler
import android.os.Looper

object Util {
    fun getCurrentOrMainLooper(): Looper = Looper.myLooper() ?: Looper.getMainLooper()

    /** Runs at once on the handler's own thread, else posts to it. */
    fun postOrRun(handler: Handler, runnable: Runnable): Boolean {
        if (handler.looper != Looper.myLooper()) return handler.post(runnable)
        runnable.run()
        return true
    }
}

interface BitmapLoader
