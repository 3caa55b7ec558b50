/*
 * Undoes the full-screen playback window settings on dispose: it clears keep-screen-on and shows
 * the system bars again, and skips either step whose object is null.
 */
package com.example.tv.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class WindowRestoreDisposable(
    private val window: Window?,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
