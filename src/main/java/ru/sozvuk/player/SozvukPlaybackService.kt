/*
 * Keeps one ExoPlayer inside a MediaSession for the service's lifetime: onCreate builds both,
 * onGetSession hands that one session to each connecting controller, and onDestroy releases the
 * player and drops the session.
 */
package ru.sozvuk.player

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * The playback service that PlayerModule's controller connects to: one player and its session.
 */
class SozvukPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    /**
     * Null before onCreate or after onDestroy, which turns the connecting controller away.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.player?.release()
        mediaSession = null
        super.onDestroy()
    }
}
