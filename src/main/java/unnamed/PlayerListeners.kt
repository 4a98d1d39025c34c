package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaControllerHolder

/**
 * Turns the player's changes into the module's onPlaybackState, onTrackChange and onError events.
 */
class PlayerEventListener(val module: PlayerModule) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) = module.sendPlaybackState()

    override fun onPlaybackStateChanged(playbackState: Int) = module.sendPlaybackState()

    override fun onRepeatModeChanged(repeatMode: Int) = module.sendPlaybackState()

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = module.sendPlaybackState()

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        module.sendEvent("onTrackChange", mapOf("index" to module.player?.currentMediaItemIndex, "id" to mediaItem?.mediaId))
        module.sendPlaybackState()
    }

    override fun onPlayerError(error: PlaybackException) {
        module.sendEvent("onError", mapOf("message" to error.message))
    }
}

/**
 * Clears the controller when it disconnects, so that the next call connects again.
 */
class ControllerListener(val module: PlayerModule) : MediaController.Listener {
    override fun onDisconnected(controller: MediaController) {
        module.player = null
        module.controllerFuture = null
    }
}

/**
 * Runs when the connection future completes: stores the controller and answers the queued calls in
 * the order they came, or rejects them when the connection failed.
 */
class ControllerReadyCallback(val module: PlayerModule, val future: MediaControllerHolder) : Runnable {
    override fun run() {
        val calls = module.pendingCalls.toList()
        module.pendingCalls.clear()
        val controller = try {
            future.get()
        } catch (e: Exception) {
            module.controllerFuture = null
            calls.forEach { (promise, _) -> promise.reject("ERR_PLAYER_CONNECTION", e.message, e) }
            return
        }
        module.player = controller
        controller.addListener(module.playerListener)
        calls.forEach { (promise, block) -> promise.resolve(block(controller)) }
        module.mainHandler.removeCallbacks(module.positionPoller)
        module.mainHandler.post(module.positionPoller)
        module.sendPlaybackState()
    }
}

/**
 * On MODULE_DESTROY: stops the position events and releases the controller.
 */
class ModuleDestroyHandler(val module: PlayerModule) : () -> Unit {
    override fun invoke() {
        module.mainHandler.removeCallbacks(module.positionPoller)
        module.player?.release()
    }
}
