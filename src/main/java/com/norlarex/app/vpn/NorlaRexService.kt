/*
 * Runs the VPN tunnel as a started service driven by CONNECT and DISCONNECT intents sent by the
 * companion's connect and disconnect. A connect asks the backend for a location's upstream, starts
 * or repoints a LocalAuthProxyBridge, establishes a TUN that names the bridge as its HTTP proxy,
 * and hands the TUN to a forwarding loop. A failed connect can fail over to the next allowed
 * location, and a 20-second health check re-verifies the exit IP, locking down or reconnecting
 * when it fails. Status, uptime, exit IP, lockdown and banner messages live in companion flows, so
 * the view model reads them without binding. stopTunnelAndService resets them all.
 */
package com.norlarex.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.example.R
import com.norlarex.app.model.DefaultServerCatalog
import com.norlarex.app.model.VpnTunnelStatus
import com.norlarex.app.network.OrangeApiClient
import com.norlarex.app.storage.OrangePrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VPN: prepares a location with the backend, runs the local auth bridge as the TUN's HTTP proxy,
 * forwards the TUN and watches the exit IP. Its state is in the companion, read by the view model.
 */
class NorlaRexService : VpnService() {
    /**
     * The SupervisorJob keeps one failed child, such as the health check, from cancelling the
     * others. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var bridge: LocalAuthProxyBridge? = null
    private var pfd: ParcelFileDescriptor? = null
    private var connectJob: Job? = null
    private var loopJob: Job? = null
    private var tickJob: Job? = null
    private var healthJob: Job? = null

    /** The location of the session that reached CONNECTED, reported on disconnect. */
    private var sessionLoc: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // Falls back to the saved location when the intent carries no extra.
                val locId = intent.getStringExtra(EXTRA_LOCATION_ID) ?: OrangePrefs(this).selectedLocationId
                // A newer connect cancels the one in progress, so rapid location changes end on
                // the last one chosen.
                connectJob?.cancel()
                connectJob = scope.launch { connectTo(locId, VpnTunnelStatus.CONNECTING) }
            }
            ACTION_DISCONNECT -> stopTunnelAndService()
        }
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY
    }

    /**
     * Called when VPN consent is withdrawn. The whole session is torn down the same way as a user
     * disconnect.
     */
    override fun onRevoke() = stopTunnelAndService()

    override fun onDestroy() {
        stopTunnelAndService()
        scope.cancel()
        super.onDestroy()
    }

    /** Prepares the location, points the bridge at it and builds the TUN; a session's first TUN starts its notification, uptime and health check. */
    private suspend fun connectTo(locId: String, status: VpnTunnelStatus) {
        tunnelStatus.value = status
        val prefs = OrangePrefs(this)
        val result = OrangeApiClient.prepareLocation(locId, prefs.iid, prefs.proCode)
        if (!result.ok) return failed(locId, result.error ?: "network")
        // Backend values win. The host and px fall back to the catalog values the view model
        // cached in prefs.
        val host = result.dhost ?: prefs.proxyHost
        val port = result.dport
        val header = "Basic ${result.px ?: prefs.cachedPx}"
        // An existing bridge is repointed instead of replaced, so the same bridge object, and the
        // localPort the TUN proxy names, carries over across failovers and reconnects.
        val b = bridge?.apply { updateUpstream(host, port, header) }
            ?: LocalAuthProxyBridge(this, host, port, header).also { it.start(); bridge = it }
        // One host address, a default route that sends all IPv4 traffic into the TUN, and a fixed
        // DNS server.
        val builder = Builder().setSession(getString(R.string.app_name))
            .addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        // setHttpProxy exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", b.localPort))
        }
        // No descriptor means the VPN consent was revoked.
        val tun = builder.establish() ?: return failed(locId, "VPN permission is missing")
        // A new TUN replaces the old one, so the loop's warm connects follow the new upstream.
        closeTun()
        pfd = tun
        // The forwarder gets this TUN, the bridge port and the upstream. closeTun stops it through
        // loopJob.
        loopJob = scope.launch(Dispatchers.IO) {
            NorlaRexServiceStartTunForwarderLoopClosure(tun, false, b.localPort, this@NorlaRexService, host, port, header).invoke(this)
        }
        // sessionLoc is null only for a session's first TUN. Failovers and health-check reconnects
        // skip this block, so uptime keeps counting and only one tick job and one health job run.
        if (sessionLoc == null) {
            startForeground(NOTIFICATION_ID, notification())
            uptimeSeconds.value = 0
            tickJob = scope.launch { while (true) { delay(1_000); uptimeSeconds.value++ } }
            healthJob = scope.launch { healthCheck() }
        }
        sessionLoc = locId
        // Cleared before CONNECTED, so the view model shows "Detecting…" with isVerifyingIp set
        // while the check below runs.
        exitIp.value = null
        tunnelStatus.value = VpnTunnelStatus.CONNECTED
        val ip = OrangeApiClient.verifyExitIpThroughProxy(host, port, header, b.localPort)
        exitIp.value = ip
        // A verified IP lifts any lockdown. With no IP, the current lockdown value is kept and
        // copied into the bridge.
        if (ip != null) _isKillSwitchLockdown.value = false
        b.isKillSwitchLocked = _isKillSwitchLockdown.value
        OrangeApiClient.pingLive(prefs.iid, locId, true)
        OrangeApiClient.reportEvent(prefs.iid, "connect", locId)
    }

    /** Shows the error, then fails over to the next allowed location or stops. */
    private suspend fun failed(locId: String, error: String) {
        // tryEmit never suspends. With no collector the message is simply dropped.
        bannerMessages.tryEmit("Connection failed: $error")
        val next = if (OrangePrefs(this).autoFailoverEnabled) nextLocation(locId) else null
        // A failover calls connectTo again, so repeated failures walk down the allowed list until
        // nextLocation returns null at its end and the service stops.
        if (next != null) connectTo(next, VpnTunnelStatus.FAILOVER) else stopTunnelAndService()
    }

    /** The allowed location after locId in the catalog (free ones, or any for Pro); the first one for an unknown id. */
    private suspend fun nextLocation(locId: String): String? {
        val prefs = OrangePrefs(this)
        // Uses the live catalog when it can be fetched, otherwise the built-in fallback list.
        val servers = OrangeApiClient.fetchServers(prefs.iid, prefs.proCode)?.let { OrangeApiClient.parseServerCatalog(it).servers }
            ?: DefaultServerCatalog.fallbackServers()
        val allowed = servers.filter { it.free || prefs.isPro }
        // indexOfFirst gives -1 for an unknown id, so +1 picks index 0. For the last entry,
        // getOrNull returns null. For example, with allowed [a, b, c], the next after a is b,
        // after c there is none, and after an unknown x it is a.
        return allowed.getOrNull(allowed.indexOfFirst { it.id == locId } + 1)?.id
    }

    /** Every 20 s checks the exit IP through the bridge; on failure locks down (kill switch) and reconnects. */
    private suspend fun healthCheck() {
        while (true) {
            // The first check comes 20 s after the session starts. connectTo verifies the exit IP
            // itself at connect time.
            delay(20_000)
            val b = bridge ?: return
            // Reads the upstream from the bridge, so after a failover the check targets the new
            // location's proxy.
            val ip = OrangeApiClient.verifyExitIpThroughProxy(b.upstreamHost, b.upstreamPort, b.basicAuthHeader, b.localPort)
            if (ip != null) {
                exitIp.value = ip
                _isKillSwitchLockdown.value = false
                b.isKillSwitchLocked = false
                continue
            }
            val prefs = OrangePrefs(this)
            // Lockdown is set only while the kill switch is on. It stays until a later check or
            // connect verifies an IP.
            if (prefs.killSwitchEnabled) {
                _isKillSwitchLockdown.value = true
                b.isKillSwitchLocked = true
            }
            val loc = sessionLoc ?: return
            val next = if (prefs.autoFailoverEnabled) nextLocation(loc) else null
            // The reconnect runs inline in this loop, not as connectJob, so the next 20 s wait
            // starts only after it returns.
            if (next != null) connectTo(next, VpnTunnelStatus.FAILOVER) else connectTo(loc, VpnTunnelStatus.CONNECTING)
        }
    }

    private fun stopTunnelAndService() {
        // Jobs are cancelled before the reset below, so none of them writes state after it.
        connectJob?.cancel()
        healthJob?.cancel()
        tickJob?.cancel()
        closeTun()
        bridge?.stop()
        bridge = null
        _isKillSwitchLockdown.value = false
        exitIp.value = null
        tunnelStatus.value = VpnTunnelStatus.DISCONNECTED
        // Only a session that reached CONNECTED is reported, and its uptime is read before being
        // zeroed below.
        sessionLoc?.let { loc ->
            val report = NorlaRexServiceStopTunnelAndServiceClosure(OrangePrefs(this).iid, loc, uptimeSeconds.value)
            // Its own scope: the report outlives the service.
            CoroutineScope(Dispatchers.IO).launch { report(this) }
        }
        sessionLoc = null
        uptimeSeconds.value = 0
        // Removes the notification and ends the service. onDestroy then calls this method again,
        // when the jobs and bridge are already cleared.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTun() {
        loopJob?.cancel()
        // Close errors are ignored. The descriptor reference is dropped either way.
        try {
            pfd?.close()
        } catch (_: Exception) {
        }
        pfd = null
    }

    private fun notification(): Notification {
        // Channels exist only from API 26, and creating one with an existing id is allowed, so
        // this runs on every session start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_connected))
            .setOngoing(true)
            .build()
    }

    suspend fun warmConnectTunnelForFlow(dstIp: String, dstPort: Int, upstreamHost: String, upstreamPort: Int, basicAuthHeader: String) {
        // Moves the warm connect for one destination onto the IO dispatcher, using whichever
        // upstream the caller passes.
        withContext(
            Dispatchers.IO,
            NorlaRexServiceWarmConnectTunnelForFlowClosure(dstPort, this, upstreamHost, upstreamPort, dstIp, basicAuthHeader)
        )
    }

    companion object {
        const val ACTION_CONNECT = "com.norlarex.app.action.CONNECT"
        const val ACTION_DISCONNECT = "com.norlarex.app.action.DISCONNECT"
        const val EXTRA_LOCATION_ID = "location_id"
        private const val CHANNEL_ID = "norlarex_vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * Companion flows are process-wide, so they outlive each service instance.
         * stopTunnelAndService puts them back to these initial values.
         */
        val tunnelStatus = MutableStateFlow(VpnTunnelStatus.DISCONNECTED)
        val uptimeSeconds = MutableStateFlow(0L)
        val exitIp = MutableStateFlow<String?>(null)
        internal val _isKillSwitchLockdown = MutableStateFlow(false)
        /**
         * No replay and room for 8 buffered messages.
         */
        val bannerMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)

        fun connect(context: Context, locationId: String) {
            // Uses startService, and connectTo calls startForeground only once a session's first
            // TUN is up.
            context.startService(Intent(context, NorlaRexService::class.java).setAction(ACTION_CONNECT).putExtra(EXTRA_LOCATION_ID, locationId))
        }

        fun disconnect(context: Context) {
            context.startService(Intent(context, NorlaRexService::class.java).setAction(ACTION_DISCONNECT))
        }
    }
}
