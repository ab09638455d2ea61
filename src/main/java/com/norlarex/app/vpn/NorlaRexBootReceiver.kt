package com.norlarex.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.norlarex.app.storage.OrangePrefs

/** Connects to the saved location after boot when auto-start is on and the VPN consent was given. */
class NorlaRexBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = OrangePrefs(context)
        // prepare returns null only when consent was already given. Otherwise it returns a consent
        // intent that needs an activity, so boot does nothing.
        if (prefs.autoStartOnBootEnabled && VpnService.prepare(context) == null) {
            NorlaRexService.connect(context, prefs.selectedLocationId)
        }
    }
}
