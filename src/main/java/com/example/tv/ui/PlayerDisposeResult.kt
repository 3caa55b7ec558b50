/*
 * Cleans up after a player effect. It saves the last position through onProgressChanged, then
 * detaches the lifecycle observer and the playback listener, then releases the player.
 */
package com.example.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposeResult(
    private val exoPlayer: ExoPlayer,
    private val onProgressChanged: (Long, Long) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerListener: PlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        val position = exoPlayer.currentPosition.coerceAtLeast(0L)
        val duration = exoPlayer.duration.coerceAtLeast(0L)
        // A zero position, including a negative one clamped to zero, is not reported.
        if (position > 0L) {
            onProgressChanged(position, duration)
        }
        lifecycleOwner.lifecycle.removeObserver(observer)
        exoPlayer.removeListener(playerListener)
        // Release comes last, after the position has been read and the listeners detached.
        exoPlayer.release()
    }
}
