/*
 * Wraps a result launcher as a plain (Intent) -> Unit function. Invoking it launches the intent,
 * and the result arrives at the launcher's registered callback.
 */
package com.norlarex.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

/** Bound reference to the launcher's launch function. */
internal class NorlaRexMainScreenInitiateConnectOrSwitchClosure(
    private val launcher: ManagedActivityResultLauncher<Intent, *>
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        launcher.launch(intent)
    }
}
