/*
 * Adapts a result launcher into an (Intent) -> Unit function. Invoking it starts the given intent,
 * and the outcome is delivered to the launcher's callback.
 */
package com.norlarex.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

/** Bound reference to the launcher's launch function. */
internal class NorlaRexMainScreenNotificationPermissionLauncherClosure(
    private val launcher: ManagedActivityResultLauncher<Intent, *>
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        launcher.launch(intent)
    }
}
