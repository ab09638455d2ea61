package com.norlarex.app.vpn

import android.content.Context
import android.net.VpnService
import com.norlarex.app.model.VpnTunnelStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

// SKELETON: replaced by the service helper
class NorlaRexService : VpnService() {
    suspend fun warmConnectTunnelForFlow(dstIp: String, dstPort: Int, upstreamHost: String, upstreamPort: Int, basicAuthHeader: String) {}

    companion object {
        const val ACTION_CONNECT = "com.norlarex.app.action.CONNECT"
        const val ACTION_DISCONNECT = "com.norlarex.app.action.DISCONNECT"
        const val EXTRA_LOCATION_ID = "location_id"
        val tunnelStatus = MutableStateFlow(VpnTunnelStatus.DISCONNECTED)
        val uptimeSeconds = MutableStateFlow(0L)
        val exitIp = MutableStateFlow<String?>(null)
        internal val _isKillSwitchLockdown = MutableStateFlow(false)
        val bannerMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
        fun connect(context: Context, locationId: String) {}
        fun disconnect(context: Context) {}
    }
}
