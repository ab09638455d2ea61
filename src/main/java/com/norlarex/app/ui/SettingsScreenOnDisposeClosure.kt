/*
 * Cleans up a DisposableEffect by removing the lifecycle observer when the effect leaves
 * composition. This stops the observer from receiving events and prevents it from leaking.
 */
package com.norlarex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Both fields must name the same owner and observer that the effect registered.
 */
class SettingsScreenOnDisposeClosure(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
