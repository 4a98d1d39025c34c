// Stand-in for androidx.media3's Player, MediaItem and PlaybackException: the player API the module drives.
package androidx.media3.common

import android.net.Uri

interface Player {
    val currentPosition: Long
    val duration: Long
    val isPlaying: Boolean
    val playbackState: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    var playWhenReady: Boolean
    var repeatMode: Int
    var shuffleModeEnabled: Boolean

    fun hasNextMediaItem(): Boolean
    fun setMediaItems(items: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekTo(index: Int, positionMs: Long)
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun stop()
    fun addListener(listener: Listener)
    fun release()

    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2
    }
}

/**
 * Here the uri is a plain field; media3's MediaItem keeps it in localConfiguration.
 */
class MediaItem private constructor(val mediaId: String, val uri: Uri?) {
    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }

        fun setUri(uri: String) = apply { this.uri = Uri.parse(uri) }

        fun build() = MediaItem(mediaId, uri)
    }
}

/**
 * Takes only a message here; media3's PlaybackException also takes a cause and an error code.
 */
class PlaybackException(message: String?) : Exception(message)
