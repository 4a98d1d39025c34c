// Stand-in for androidx.media3's session side: the service, its session and the token that names it.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.Player
import androidx.media3.common.util.BitmapLoader

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    /** Controllers connect in this process, never through a binder. */
    override fun onBind(intent: Intent?): IBinder? = null

    internal fun attach(base: Context) = attachBaseContext(base)
}

class MediaSession private constructor(val player: Player) {
    class Builder(context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    class ControllerInfo
}

/** Names a session service; the stand-in knows no legacy sessions. */
class SessionToken(context: Context, val component: ComponentName) {
    val impl = Impl()

    class Impl {
        val isLegacySession = false
    }
}

class CacheBitmapLoader(loader: BitmapLoader) : BitmapLoader
