// Stand-in for androidx.media3's MediaController: it starts the token's service in this process and drives its session's player.
package androidx.media3.session

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.util.BitmapLoader
import androidx.media3.exoplayer.ExoPlayer
import com.google.common.util.concurrent.AbstractFuture

/** Without a session the controller is not connected and stands on an idle player of its own. */
class MediaController private constructor(
    private val service: MediaSessionService,
    private val listener: Listener,
    looper: Looper,
    connectionCallback: ConnectionCallback,
    session: MediaSession? = service.onGetSession(MediaSession.ControllerInfo()),
) : Player by session?.player ?: ExoPlayer.Builder(service).build() {
    constructor(
        context: Context,
        token: SessionToken,
        connectionHints: Bundle,
        listener: Listener,
        applicationLooper: Looper,
        connectionCallback: ConnectionCallback,
        bitmapLoader: BitmapLoader?,
    ) : this(startService(context, token), listener, applicationLooper, connectionCallback)

    init {
        Handler(looper).post { if (session != null) connectionCallback.onAccepted() else connectionCallback.onRejected() }
    }

    /** Destroys the service, which releases its player, and tells the listener. */
    override fun release() {
        service.onDestroy()
        listener.onDisconnected(this)
    }

    interface Listener {
        fun onDisconnected(controller: MediaController) {}
    }

    interface ConnectionCallback {
        fun onAccepted()

        fun onRejected()
    }

    private companion object {
        fun startService(context: Context, token: SessionToken): MediaSessionService {
            val service = Class.forName(token.component.className).getDeclaredConstructor().newInstance() as MediaSessionService
            service.attach(context)
            service.onCreate()
            return service
        }
    }
}

/** The connection's future: done once both the controller and the session's acceptance have come. */
class MediaControllerHolder(applicationLooper: Looper) : AbstractFuture<MediaController>(), MediaController.ConnectionCallback {
    private var controller: MediaController? = null
    private var accepted = false

    fun setController(controller: MediaController) {
        this.controller = controller
        setIfReady()
    }

    override fun onAccepted() {
        accepted = true
        setIfReady()
    }

    override fun onRejected() {
        setException(SecurityException("the session rejected the connection"))
    }

    private fun setIfReady() {
        val connected = controller
        if (accepted && connected != null) set(connected)
    }
}
