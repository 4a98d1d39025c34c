// Stand-in for androidx.media3's ExoPlayer, the renderer: it keeps the playback state but decodes and plays nothing.
package androidx.media3.exoplayer

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ExoPlayer private constructor() : Player {
    /**
     * The context is ignored.
     */
    class Builder(context: Context) {
        fun build() = ExoPlayer()
    }

    private val listeners = mutableListOf<Player.Listener>()
    private var items = listOf<MediaItem>()
    private var positionMs = 0L
    /** The clock when positionMs was taken; the position advances from there while playing. */
    private var positionSince = 0L

    override var currentMediaItemIndex = 0
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    /** Unknown (media3's TIME_UNSET): nothing is decoded. */
    override val duration = Long.MIN_VALUE + 1
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    /**
     * Unlike ExoPlayer, the position keeps growing while playing: no item ever ends or moves on by
     * itself.
     */
    override val currentPosition
        get() = if (isPlaying) positionMs + SystemClock.elapsedRealtime() - positionSince else positionMs
    override val currentMediaItem get() = items.getOrNull(currentMediaItemIndex)
    override var playWhenReady = false
        set(value) = update(false) { field = value }
    override var repeatMode = Player.REPEAT_MODE_OFF
        set(value) {
            field = value
            notify { it.onRepeatModeChanged(value) }
        }
    override var shuffleModeEnabled = false
        set(value) {
            field = value
            notify { it.onShuffleModeEnabledChanged(value) }
        }

    override fun hasNextMediaItem() = nextIndex() >= 0

    /**
     * Every repeat mode but off wraps here, REPEAT_MODE_ONE too, whereas ExoPlayer treats ONE as
     * off when finding the next or previous item.
     */
    private fun nextIndex() = when {
        currentMediaItemIndex + 1 < items.size -> currentMediaItemIndex + 1
        repeatMode != Player.REPEAT_MODE_OFF && items.isNotEmpty() -> 0
        else -> -1
    }

    private fun previousIndex() = when {
        currentMediaItemIndex > 0 -> currentMediaItemIndex - 1
        repeatMode != Player.REPEAT_MODE_OFF && items.isNotEmpty() -> items.size - 1
        else -> -1
    }

    override fun setMediaItems(items: List<MediaItem>, startIndex: Int, startPositionMs: Long) =
        update(playbackState != Player.STATE_IDLE) {
            this.items = items
            currentMediaItemIndex = startIndex
            positionMs = startPositionMs
        }

    override fun prepare() = update(true) {}

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun seekTo(positionMs: Long) = seekTo(currentMediaItemIndex, positionMs)

    override fun seekTo(index: Int, positionMs: Long) = update(playbackState != Player.STATE_IDLE) {
        currentMediaItemIndex = index
        this.positionMs = positionMs
    }

    override fun seekToNextMediaItem() {
        if (nextIndex() >= 0) seekTo(nextIndex(), 0L)
    }

    override fun seekToPreviousMediaItem() {
        if (previousIndex() >= 0) seekTo(previousIndex(), 0L)
    }

    override fun stop() = update(false) { playbackState = Player.STATE_IDLE }

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun release() {
        stop()
        listeners.clear()
    }

    private fun notify(event: (Player.Listener) -> Unit) = listeners.toList().forEach(event)

    /**
     * Applies a change and tells the listeners what it changed. With load, the current item is
     * opened: ready, ended for an empty queue, or a source error for a uri without a scheme.
     */
    private fun update(load: Boolean, change: () -> Unit) {
        val wasPlaying = isPlaying
        val oldState = playbackState
        val oldItems = items
        val oldItem = currentMediaItem
        positionMs = currentPosition
        positionSince = SystemClock.elapsedRealtime()
        change()
        val uri = currentMediaItem?.uri
        if (load) {
            // The state is set during the call, with no STATE_BUFFERING step, whereas ExoPlayer
            // loads asynchronously and reports the change later.
            playbackState = when {
                items.isEmpty() -> Player.STATE_ENDED
                uri?.scheme == null -> Player.STATE_IDLE
                else -> Player.STATE_READY
            }
        }
        // Transition reasons: 3 the playlist changed, 2 a seek.
        if (currentMediaItem !== oldItem) notify { it.onMediaItemTransition(currentMediaItem, if (items !== oldItems) 3 else 2) }
        if (playbackState != oldState) notify { it.onPlaybackStateChanged(playbackState) }
        if (isPlaying != wasPlaying) notify { it.onIsPlayingChanged(isPlaying) }
        if (load && playbackState == Player.STATE_IDLE) notify { it.onPlayerError(PlaybackException("Source error: cannot open $uri")) }
    }
}
