/*
 * Gives up audio focus when the effect is disposed. On Android O and later it uses the request
 * object if one exists, and otherwise it falls back to the older listener-based call.
 */
package com.example.tv.ui

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class AudioFocusDisposable(
    private val audioManager: AudioManager?,
    private val focusReq: AudioFocusRequest?,
    private val scope: DisposableEffectScope,
    private val listener: AudioManager.OnAudioFocusChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        val audioManager = audioManager; val focusReq = focusReq
        // A null audio manager makes disposal a no-op.
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) {
                // runCatching drops any exception so disposal carries on.
                runCatching { audioManager.abandonAudioFocusRequest(focusReq) }
            } else {
                runCatching { @Suppress("DEPRECATION") audioManager.abandonAudioFocus(listener) }
            }
        }
    }
}
