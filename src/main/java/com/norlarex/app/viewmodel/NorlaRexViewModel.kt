/*
 * Keeps the app's whole UI state in one StateFlow seeded from OrangePrefs, and changes it through
 * small methods the screens call. Persisted settings are written to prefs first and then copied
 * into the state, so a restart shows the same values. Server facts come from OrangeApiClient: the
 * catalog load and a long-running Pro watcher both write plan and device counts back to prefs and
 * state. The tunnel itself runs in NorlaRexService. The view model starts and stops it through
 * intents and mirrors the service's companion flows into the state through collectors started in
 * init.
 */
package com.norlarex.app.viewmodel

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.VpnService
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlarex.app.model.MockLocationReadiness
import com.norlarex.app.model.ServerLocation
import com.norlarex.app.model.VpnTunnelStatus
import com.norlarex.app.network.OrangeApiClient
import com.norlarex.app.storage.OrangePrefs
import com.norlarex.app.vpn.NorlaRexService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The one owner of [OrangeUiState]: loads prefs and the catalog, follows the service and does each
 * screen's state work.
 */
class NorlaRexViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One prefs object serves the view model's lifetime. Every setter below writes it before
     * updating the state.
     */
    private val prefs = OrangePrefs(application)

    /**
     * Seeded synchronously from prefs, so the first frame already shows saved settings and the
     * last known Pro status before any network reply. Being internal, it can also be written from
     * elsewhere in the module.
     */
    internal val _uiState = MutableStateFlow(
        OrangeUiState(
            iid = prefs.iid,
            proCode = prefs.proCode,
            isPro = prefs.isPro,
            myCodeUsed = prefs.myCodeUsed,
            myCodeMax = prefs.myCodeMax,
            selectedLocationId = prefs.selectedLocationId,
            favourites = prefs.favourites,
            killSwitchEnabled = prefs.killSwitchEnabled,
            autoConnectEnabled = prefs.autoConnectEnabled,
            autoStartOnBootEnabled = prefs.autoStartOnBootEnabled,
            mockLocationEnabled = prefs.mockLocationEnabled,
            autoFailoverEnabled = prefs.autoFailoverEnabled,
            updateUrlExt = prefs.updateUrlExt,
            upgradeUrl = prefs.upgradeUrl,
        )
    )
    val uiState: StateFlow<OrangeUiState> = _uiState.asStateFlow()

    init {
        // The catalog load and Pro watch are only launched here. The auto-connect below does not
        // wait for them and uses selectedLocation from the seeded state.
        loadServers()
        viewModelScope.launch { watchProChanges() }
        observeVpnServiceState()
        // Auto-connect runs only when VPN consent already exists (prepare returns null) and the
        // tunnel is fully disconnected, so reopening the app during a session does not restart it.
        if (prefs.autoConnectEnabled && VpnService.prepare(application) == null &&
            NorlaRexService.tunnelStatus.value == VpnTunnelStatus.DISCONNECTED
        ) {
            connect()
        }
    }

    private fun observeVpnServiceState() {
        // Each flow gets its own coroutine in viewModelScope. All of them stop when the view model
        // is cleared, while the service and its companion flows keep running.
        viewModelScope.launch { NorlaRexService.tunnelStatus.collect(NorlaRexViewModelTunnelStatusCollector(this@NorlaRexViewModel)) }
        viewModelScope.launch { NorlaRexService.uptimeSeconds.collect(NorlaRexViewModelSessionSecondsCollector(this@NorlaRexViewModel)) }
        viewModelScope.launch { NorlaRexService._isKillSwitchLockdown.collect(NorlaRexViewModelKillSwitchLockdownCollector(this@NorlaRexViewModel)) }
        viewModelScope.launch {
            // Combined with status so that isVerifyingIp is true only while connected with no exit
            // IP yet. A null IP in any other status just shows "Detecting…".
            NorlaRexService.exitIp.combine(NorlaRexService.tunnelStatus) { ip, status -> ip to status }.collect { (ip, status) ->
                _uiState.update { it.copy(exitIp = ip ?: "Detecting…", isVerifyingIp = ip == null && status == VpnTunnelStatus.CONNECTED) }
            }
        }
        // bannerMessages has no replay, so a message emitted while this collector is not running
        // is never shown.
        viewModelScope.launch { NorlaRexService.bannerMessages.collect { msg -> _uiState.update { it.copy(statusBannerMessage = msg) } } }
    }

    // ─── Catalog ─────────────────────────────────────────────────────────────

    fun loadServers() {
        // Set before launching so the spinner appears at once. Both exit paths below clear it.
        _uiState.update { it.copy(isLoadingServers = true) }
        viewModelScope.launch {
            val json = OrangeApiClient.fetchServers(prefs.iid, prefs.proCode)
            // A null reply leaves the current servers and prefs untouched. Only the loading flag
            // is cleared, and no error is shown.
            if (json == null) {
                _uiState.update { it.copy(isLoadingServers = false) }
                return@launch
            }
            val catalog = OrangeApiClient.parseServerCatalog(json)
            // Prefs are written before the state because NorlaRexService reads the proxy host, px
            // and Pro flag from OrangePrefs on its next connect or failover.
            prefs.proxyHost = catalog.proxyHost
            prefs.upgradeUrl = catalog.upgradeUrl
            prefs.updateUrlExt = catalog.updateUrlExt
            // px is stored only when the catalog carries one. Otherwise the previously cached
            // value stays.
            catalog.px?.let { prefs.cachedPx = it }
            prefs.isPro = catalog.pro
            prefs.myCodeUsed = catalog.myCodeUsed
            prefs.myCodeMax = catalog.myCodeMax
            _uiState.update {
                it.copy(
                    servers = catalog.servers,
                    isPro = catalog.pro,
                    myCodeUsed = catalog.myCodeUsed,
                    myCodeMax = catalog.myCodeMax,
                    isForceUpdateRequired = catalog.forceUpdate || OrangeApiClient.verLt("1.0.0", catalog.minExtVersion),
                    minRequiredVersion = catalog.minExtVersion,
                    updateUrlExt = catalog.updateUrlExt,
                    upgradeUrl = catalog.upgradeUrl,
                    announceText = catalog.announceText,
                    announceUrl = catalog.announceUrl,
                    isLoadingServers = false,
                )
            }
        }
    }

    /**
     * Runs for the view model's whole life. Each round reads the latest state, so the call carries
     * the current key and Pro flag, including a key just redeemed.
     */
    private suspend fun watchProChanges() {
        while (true) {
            val state = _uiState.value
            val pro = OrangeApiClient.waitProChange(state.iid, state.proCode, state.isPro)
            // A null reply waits 3 s before asking again. A changed flag is saved, shown, and
            // followed by a catalog reload so the server list matches the new plan.
            if (pro == null) {
                delay(3_000)
            } else if (pro != state.isPro) {
                prefs.isPro = pro
                _uiState.update { it.copy(isPro = pro) }
                loadServers()
            }
        }
    }

    // ─── Locations ───────────────────────────────────────────────────────────

    fun openLocationSheet() = _uiState.update { it.copy(isLocationSheetOpen = true) }
    /**
     * Closing also clears the search, so the sheet reopens on the full list.
     */
    fun closeLocationSheet() = _uiState.update { it.copy(isLocationSheetOpen = false, searchQuery = "") }
    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }

    /**
     * Adds the country if it is absent and removes it if present. The expanded set lives only in
     * the state and is not persisted.
     */
    fun toggleCountryGroup(country: String) = _uiState.update {
        it.copy(expandedCountryGroups = if (country in it.expandedCountryGroups) it.expandedCountryGroups - country else it.expandedCountryGroups + country)
    }

    fun toggleFavourite(locationId: String) {
        // prefs.toggleFavourite returns the updated set, and that set becomes the state's value,
        // so prefs and the screen agree.
        val favourites = prefs.toggleFavourite(locationId)
        _uiState.update { it.copy(favourites = favourites) }
    }

    fun selectLocation(location: ServerLocation) {
        // A free user picking a Pro location only gets the upgrade dialog. The selection, the
        // prefs and the open sheet all stay as they were.
        if (location.pro && !_uiState.value.isPro) {
            _uiState.update { it.copy(showUpgradeDialog = true) }
            return
        }
        prefs.selectedLocationId = location.id
        prefs.selectedLocationName = location.name
        _uiState.update { it.copy(selectedLocationId = location.id, isLocationSheetOpen = false, searchQuery = "") }
        // In any status but DISCONNECTED, choosing a location sends a new connect, and the service
        // cancels its running connect job for it. When disconnected, the choice is only saved.
        if (_uiState.value.tunnelStatus != VpnTunnelStatus.DISCONNECTED) {
            NorlaRexService.connect(getApplication(), location.id)
        }
    }

    // ─── Tunnel ──────────────────────────────────────────────────────────────

    fun connect() = NorlaRexService.connect(getApplication(), _uiState.value.selectedLocation.id)
    fun disconnect() = NorlaRexService.disconnect(getApplication())

    fun refreshDirectIp() {
        viewModelScope.launch {
            val ip = OrangeApiClient.fetchDirectIp()
            // A null result shows "Unavailable". Nothing retries until this method is called
            // again.
            _uiState.update { it.copy(directIp = ip ?: "Unavailable") }
        }
    }

    // ─── Settings ────────────────────────────────────────────────────────────

    fun openSettings() = _uiState.update { it.copy(isSettingsPageOpen = true) }
    fun closeSettings() = _uiState.update { it.copy(isSettingsPageOpen = false) }

    /**
     * The service and the boot receiver read these settings from OrangePrefs, not from the state,
     * so writing prefs is what changes tunnel behaviour. The same holds for the setters below.
     */
    fun setKillSwitchEnabled(on: Boolean) {
        prefs.killSwitchEnabled = on
        _uiState.update { it.copy(killSwitchEnabled = on) }
    }

    fun setAutoConnectEnabled(on: Boolean) {
        prefs.autoConnectEnabled = on
        _uiState.update { it.copy(autoConnectEnabled = on) }
    }

    fun setAutoStartOnBootEnabled(on: Boolean) {
        prefs.autoStartOnBootEnabled = on
        _uiState.update { it.copy(autoStartOnBootEnabled = on) }
    }

    fun setAutoFailoverEnabled(on: Boolean) {
        prefs.autoFailoverEnabled = on
        _uiState.update { it.copy(autoFailoverEnabled = on) }
    }

    fun setMockLocationEnabled(on: Boolean) {
        prefs.mockLocationEnabled = on
        _uiState.update { it.copy(mockLocationEnabled = on) }
        // Coordinates are pushed at once only when turning on while CONNECTED.
        if (on && _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED) pushMockCoordinatesForSelectedServer()
    }

    /** Battery optimisation and mock-location readiness, read each time the settings screen resumes. */
    fun refreshDeviceStates() {
        val app = getApplication<Application>()
        // True when the app is exempt from battery optimisation. The settings screen pairs this
        // with batteryOptimizationIntent.
        val ignoring = (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(app.packageName)
        // If the setting is missing, it reads as 0, which is treated as developer options off.
        val devOptions = Settings.Global.getInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        @Suppress("DEPRECATION")
        val mockAllowed = (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName) == AppOpsManager.MODE_ALLOWED
        // Developer options are checked first because the mock-location app is chosen inside them.
        // When they are off, DEV_OPTIONS_DISABLED is reported even if the app-op is also denied.
        val readiness = when {
            !devOptions -> MockLocationReadiness.DEV_OPTIONS_DISABLED
            !mockAllowed -> MockLocationReadiness.APP_NOT_SELECTED
            else -> MockLocationReadiness.READY
        }
        _uiState.update { it.copy(isBatteryOptimizationIgnored = ignoring, mockLocationReadiness = readiness) }
    }

    fun batteryOptimizationIntent(): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${getApplication<Application>().packageName}"))

    /** Places the device at the selected server's coordinates through a test provider. */
    fun pushMockCoordinatesForSelectedServer() {
        val (lat, lon) = _uiState.value.selectedLocation.coordinates
        try {
            val lm = getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = LocationManager.GPS_PROVIDER
            @Suppress("DEPRECATION")
            lm.addTestProvider(provider, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            lm.setTestProviderEnabled(provider, true)
            lm.setTestProviderLocation(provider, Location(provider).apply {
                latitude = lat
                longitude = lon
                accuracy = 3f
                // Both wall time and elapsedRealtimeNanos are set because setTestProviderLocation
                // rejects a location that lacks either.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        } catch (e: Exception) {
            // Shown on the same banner the service feeds. dismissBanner clears it.
            _uiState.update { it.copy(statusBannerMessage = "Mock location failed: ${e.message}") }
        }
    }

    // ─── Dialogs and banner ──────────────────────────────────────────────────

    fun openUpgradeDialog() = _uiState.update { it.copy(showUpgradeDialog = true) }
    fun closeUpgradeDialog() = _uiState.update { it.copy(showUpgradeDialog = false) }

    /**
     * Clears the last attempt's texts so a reopened dialog starts clean. redeem reads switchMode
     * from the state when it sends.
     */
    fun openRedeemDialog(switchMode: Boolean) = _uiState.update {
        it.copy(showRedeemDialog = true, isSwitchKeyMode = switchMode, redeemError = null, redeemSuccessMessage = null)
    }
    /**
     * Only the flags are reset here. A request already launched still completes and writes its
     * result into the state.
     */
    fun closeRedeemDialog() = _uiState.update { it.copy(showRedeemDialog = false, isRedeeming = false) }

    fun redeem(code: String) {
        // isBlank also catches input made only of spaces, so such input never reaches the server.
        if (code.isBlank()) {
            _uiState.update { it.copy(redeemError = "Enter an access key first.") }
            return
        }
        _uiState.update { it.copy(isRedeeming = true, redeemError = null, redeemSuccessMessage = null) }
        viewModelScope.launch {
            val result = OrangeApiClient.redeemKey(code, prefs.iid, _uiState.value.isSwitchKeyMode)
            if (!result.ok) {
                _uiState.update { it.copy(isRedeeming = false, redeemError = result.error ?: "This key could not be redeemed.") }
                return@launch
            }
            // Stores the code the server returned, or the typed text when none came back. The
            // state below reads it back from prefs so both hold the same value.
            prefs.proCode = result.code ?: code
            prefs.isPro = result.pro
            prefs.myCodeUsed = result.devices
            prefs.myCodeMax = result.max
            prefs.clearCachedTokensAndServers()
            _uiState.update {
                it.copy(
                    proCode = prefs.proCode, isPro = result.pro, myCodeUsed = result.devices, myCodeMax = result.max,
                    isRedeeming = false, redeemSuccessMessage = "Pro access is active on this device.",
                )
            }
            // Runs after prefs hold the new key, so the reload fetches the catalog with the new
            // proCode.
            loadServers()
        }
    }

    fun openDevicesDialog() {
        // The dialog opens at once showing "Loading…". The counts fill in when the fetch returns.
        _uiState.update { it.copy(showDevicesDialog = true, isLoadingDevices = true) }
        viewModelScope.launch {
            val (used, max) = OrangeApiClient.fetchDevices(prefs.iid)
            _uiState.update { it.copy(myCodeUsed = used, myCodeMax = max, isLoadingDevices = false) }
        }
    }
    fun closeDevicesDialog() = _uiState.update { it.copy(showDevicesDialog = false) }

    fun dismissBanner() = _uiState.update { it.copy(statusBannerMessage = null) }
}
