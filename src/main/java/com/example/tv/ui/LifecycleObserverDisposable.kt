/*
 * Detaches a lifecycle observer when the owning DisposableEffect is disposed, either on leaving
 * composition or on a key change.
 */
package com.example.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Only the exact instance that was registered gets removed.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
