/*
 * Bridges ExoPlayer events to UI callbacks. Starting to play and becoming ready both call onReady,
 * buffering raises the buffering flag, and ending clears that flag and reports the final position.
 * Errors pass their code name to the WebView fallback. The first ready state may seek to a saved
 * position, and a shared MutableState records that attempt.
 */
package com.example.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlaybackListener(
    private val onReady: () -> Unit,
    private val exoPlayer: ExoPlayer,
    private val onBuffering: (Boolean) -> Unit,
    private val initialPositionMs: Long,
    private val onProgressChanged: (Long, Long) -> Unit,
    private val didSeekInitialState: MutableState<Boolean>,
    private val onFallbackToWebView: (String) -> Unit,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) onReady() }
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Buffering is only reported while the player is not playing at that moment.
            Player.STATE_BUFFERING -> if (!exoPlayer.isPlaying) onBuffering(true)
            Player.STATE_READY -> {
                // Resume from the saved position once, unless it is too close to the end
                if (!didSeekInitialState.value && initialPositionMs > 5_000L) {
                    // The flag is set before the duration check, so a position rejected as too
                    // near the end is not tried again; positions of 5,000 ms or less are never
                    // resumed.
                    didSeekInitialState.value = true
                    val dur = exoPlayer.duration.coerceAtLeast(0L)
                    // An unknown duration (negative, clamped to 0) still seeks; otherwise e.g.
                    // 95,000 ms in a 100,000 ms stream fails 95,000 < 90,000 and is skipped.
                    if (dur == 0L || initialPositionMs < dur - 10_000L) {
                        exoPlayer.seekTo(initialPositionMs)
                    }
                }
                onReady()
            }
            Player.STATE_ENDED -> { onBuffering(false); onProgressChanged(exoPlayer.currentPosition.coerceAtLeast(0L), exoPlayer.duration.coerceAtLeast(0L)) }
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        onFallbackToWebView(error.errorCodeName)
    }
}
