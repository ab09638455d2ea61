package com.norlarex.app.viewmodel

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import com.norlarex.app.model.DefaultServerCatalog
import com.norlarex.app.model.MockLocationReadiness
import com.norlarex.app.model.VpnTunnelStatus
import com.norlarex.app.storage.OrangePrefs
import com.norlarex.app.vpn.NorlaRexService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class NorlaRexViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer().start().useForApp()

    @After
    fun tearDown() {
        server.stop()
        // Leaves the API property on loopback port 9, the same address that is used below to make
        // loading fail.
        System.setProperty("norlarex.api", "http://127.0.0.1:9")
    }

    /**
     * Polls for up to 15 s, running posted main-thread work each round, and fails with "timed out"
     * if the condition never holds.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Waits only for loading to end, so it returns on a served catalog and on a fallback alike.
     */
    private fun loadedModel() = NorlaRexViewModel(app).also { vm -> until { !vm.uiState.value.isLoadingServers } }

    @Test
    fun catalogFillsListAndPrefsAndAnUnreachableBackendKeepsTheFallback() {
        val state = loadedModel().uiState.value
        // One list entry per catalog server, with proxy_host stored in preferences and the
        // announcement passed through to the state.
        assertEquals(server.catalog.getJSONArray("servers").length(), state.servers.size)
        assertEquals("127.0.0.1", OrangePrefs(app).proxyHost)
        assertEquals(server.catalog.getJSONObject("announce").getString("text"), state.announceText)

        // Nothing in the test listens on port 9, so the load fails and the list must equal
        // DefaultServerCatalog.fallbackServers().
        System.setProperty("norlarex.api", "http://127.0.0.1:9")
        assertEquals(DefaultServerCatalog.fallbackServers(), loadedModel().uiState.value.servers)
    }

    @Test
    fun forceUpdateFollowsTheFlagAndTheMinimumVersion() {
        // The catalog is edited between models, and each new model fetches a fresh copy. A minimum
        // of 1.0.1 is enough to force an update, but 1.0.0 is not, so in the last case only
        // force_update forces it.
        assertFalse(loadedModel().uiState.value.isForceUpdateRequired)
        server.catalog.put("min_ext_version", "1.0.1")
        assertTrue(loadedModel().uiState.value.isForceUpdateRequired)
        server.catalog.put("min_ext_version", "1.0.0").put("force_update", true)
        assertTrue(loadedModel().uiState.value.isForceUpdateRequired)
    }

    @Test
    fun proLocationOpensUpgradeForAFreeUserAndAFreeOneIsKept() {
        val vm = loadedModel()
        val servers = vm.uiState.value.servers
        // Choosing a Pro location as a free user opens the upgrade dialog and leaves the saved
        // choice at "auto".
        vm.selectLocation(servers.first { it.pro })
        assertTrue(vm.uiState.value.showUpgradeDialog)
        assertEquals("auto", OrangePrefs(app).selectedLocationId)
        // The last free location is both shown as selected and saved by id.
        val free = servers.last { it.free }
        vm.selectLocation(free)
        assertEquals(free, vm.uiState.value.selectedLocation)
        assertEquals(free.id, OrangePrefs(app).selectedLocationId)
    }

    @Test
    fun redeemShowsAnEmptyKeyErrorAndTheServersRefusal() {
        val vm = loadedModel()
        vm.openRedeemDialog(switchMode = false)
        // A blank key gets an error without reaching the server, and isRedeeming is already false
        // when the call returns.
        vm.redeem(" ")
        assertNotNull(vm.uiState.value.redeemError)
        assertFalse(vm.uiState.value.isRedeeming)
        vm.redeem("ORANGEPRO")
        until { !vm.uiState.value.isRedeeming }
        assertNotNull(vm.uiState.value.redeemError)
        assertFalse(vm.uiState.value.isPro)
        assertFalse(OrangePrefs(app).isPro)
        vm.openDevicesDialog()
        until { !vm.uiState.value.isLoadingDevices }
        assertEquals(0 to 5, vm.uiState.value.myCodeUsed to vm.uiState.value.myCodeMax)
    }

    @Test
    fun proStatusFollowsTheServersLongPoll() {
        val backend = MockWebServer()
        // Only /api/pro-wait is answered, with pro false; every other path gets 404, so the
        // catalog load falls back.
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/api/pro-wait")) MockResponse().setBody("{\"pro\":false}") else MockResponse().setResponseCode(404)
        }
        System.setProperty("norlarex.api", backend.url("/").toString().trimEnd('/'))
        // Pro is stored as on before the model exists. The long poll then reports have=1, gets pro
        // false, and turns Pro off in both the state and storage.
        OrangePrefs(app).isPro = true
        val vm = NorlaRexViewModel(app)
        until { !vm.uiState.value.isPro }
        assertFalse(OrangePrefs(app).isPro)
        // takeRequest blocks for each recorded request. The other paths are skipped until the
        // first pro-wait call.
        val poll = generateSequence { backend.takeRequest() }.first { it.path!!.startsWith("/api/pro-wait") }
        assertTrue(poll.path!!.contains("have=1"))
        backend.shutdown()
    }

    @Test
    fun autoConnectsOnLaunchAndReadsMockLocationReadiness() {
        // With auto-connect on and consent already given, which a null prepare result means,
        // building the model alone starts the service. The start is checked without waiting.
        OrangePrefs(app).autoConnectEnabled = true
        ShadowVpnService.setPrepareResult(null)
        val vm = NorlaRexViewModel(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(NorlaRexService.ACTION_CONNECT, started.action)
        assertEquals(vm.uiState.value.selectedLocation.id, started.getStringExtra(NorlaRexService.EXTRA_LOCATION_ID))

        // Developer options are off by default, so readiness stops at the first check.
        assertEquals(MockLocationReadiness.DEV_OPTIONS_DISABLED, vm.uiState.value.mockLocationReadiness)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // refreshDeviceStates rereads the settings. With developer options on and the
        // mock-location app op at its default, readiness is READY.
        vm.refreshDeviceStates()
        assertEquals(MockLocationReadiness.READY, vm.uiState.value.mockLocationReadiness)
        // Setting the app's mock-location op to MODE_ERRORED is read as this app not being the
        // selected mock-location app.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        vm.refreshDeviceStates()
        assertEquals(MockLocationReadiness.APP_NOT_SELECTED, vm.uiState.value.mockLocationReadiness)
    }

    @Test
    fun serviceStateReachesStatusUptimeAndKillSwitchBanner() {
        val vm = loadedModel()
        // These flows are static on NorlaRexService, so writing them stands in for a running
        // service.
        NorlaRexService.tunnelStatus.value = VpnTunnelStatus.FAILOVER
        NorlaRexService.uptimeSeconds.value = 42L
        NorlaRexService._isKillSwitchLockdown.value = true
        until { vm.uiState.value.isKillSwitchLockdownActive }
        assertEquals(VpnTunnelStatus.FAILOVER, vm.uiState.value.tunnelStatus)
        assertEquals(42L, vm.uiState.value.sessionSeconds)
        val banner = vm.uiState.value.statusBannerMessage
        // The banner is built from the lockdown state.
        assertTrue(banner!!.startsWith("Kill Switch Locked"))
        NorlaRexService._isKillSwitchLockdown.value = false
        until { !vm.uiState.value.isKillSwitchLockdownActive }
        // Clearing the lockdown leaves the banner text unchanged.
        assertEquals(banner, vm.uiState.value.statusBannerMessage)
        // Puts the shared flows back, so later tests start disconnected with zero uptime.
        NorlaRexService.tunnelStatus.value = VpnTunnelStatus.DISCONNECTED
        NorlaRexService.uptimeSeconds.value = 0L
    }
}
