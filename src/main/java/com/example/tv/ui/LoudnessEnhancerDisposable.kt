/*
 * Disables and releases the loudness enhancer on dispose, skipping a null enhancer and catching
 * any exception from either call.
 */
package com.example.tv.ui

import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LoudnessEnhancerDisposable(
    private val scope: DisposableEffectScope,
    private val enhancer: LoudnessEnhancer?
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { enhancer?.setEnabled(false); enhancer?.release() }
    }
}
