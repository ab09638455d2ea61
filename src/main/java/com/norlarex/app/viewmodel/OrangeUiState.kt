/*
 * Holds, in one immutable value, everything the app's screens render: licence and identity, the
 * server catalog and selection, settings toggles, tunnel runtime, update gate, announcements,
 * navigation and dialog flags. The defaults describe a fresh start: free tier, disconnected, both
 * IPs showing "Detecting…", and the fallback server catalog. As a data class, it is changed by
 * making a modified copy rather than by editing fields. The selected server is derived from the
 * catalog and stored ID rather than stored itself.
 */
package com.norlarex.app.viewmodel

import com.norlarex.app.model.DefaultServerCatalog
import com.norlarex.app.model.MockLocationReadiness
import com.norlarex.app.model.ServerLocation
import com.norlarex.app.model.VpnTunnelStatus

/**
 * Aggregated UI state for the app.
 */
data class OrangeUiState(
    // Identity + licensing
    val iid: String = "",
    val proCode: String = "",
    val isPro: Boolean = false,
    val myCodeUsed: Int = 0,
    val myCodeMax: Int = 5,

    // Server catalog + selection
    val servers: List<ServerLocation> = DefaultServerCatalog.fallbackServers(),
    val selectedLocationId: String = "auto",
    val favourites: Set<String> = emptySet(),

    // Settings toggles
    val killSwitchEnabled: Boolean = false,
    val isKillSwitchLockdownActive: Boolean = false,
    val autoConnectEnabled: Boolean = false,
    val autoStartOnBootEnabled: Boolean = false,
    val isBatteryOptimizationIgnored: Boolean = false,
    val mockLocationEnabled: Boolean = false,
    val mockLocationReadiness: MockLocationReadiness = MockLocationReadiness.DEV_OPTIONS_DISABLED,
    val autoFailoverEnabled: Boolean = true,

    // Tunnel runtime
    val tunnelStatus: VpnTunnelStatus = VpnTunnelStatus.DISCONNECTED,
    val sessionSeconds: Long = 0L,
    val exitIp: String = "Detecting…",
    val directIp: String = "Detecting…",
    val isVerifyingIp: Boolean = false,

    // Server fetch / catalog refresh state
    val isLoadingServers: Boolean = false,

    // Force-update gate
    val isForceUpdateRequired: Boolean = false,
    val minRequiredVersion: String = "1.0.0",
    val updateUrlExt: String = "https://provider.example",
    val upgradeUrl: String = "https://provider.example/pro",

    // Announce strip
    val announceText: String? = null,
    val announceUrl:  String? = null,

    // Navigation / sheets
    val isSettingsPageOpen: Boolean = false,
    val isLocationSheetOpen: Boolean = false,
    val searchQuery: String = "",
    val expandedCountryGroups: Set<String> = emptySet(),

    // Dialog visibility
    val showUpgradeDialog: Boolean = false,
    val showRedeemDialog: Boolean = false,
    /** When true the redeem dialog is in "switch to an existing Pro key" mode. */
    val isSwitchKeyMode: Boolean = false,
    val isRedeeming: Boolean = false,
    val redeemError: String? = null,
    val redeemSuccessMessage: String? = null,
    val showDevicesDialog: Boolean = false,
    val isLoadingDevices: Boolean = false,

    // Transient status-bar banner message
    val statusBannerMessage: String? = null,
) {
    // Resolves the server in order: an exact ID match, else the first free server, else the first
    // server, else the first fallback-catalog entry. For example, with the default ID "auto" and
    // no server carrying that ID, the first server whose free flag is true is chosen. Because it
    // is a body property with a getter, it is recomputed on every access. It also takes no part in
    // equals, hashCode or copy.
    val selectedLocation: ServerLocation
        get() = servers.find { it.id == selectedLocationId }
            ?: servers.firstOrNull { it.free }
            ?: servers.firstOrNull()
            ?: DefaultServerCatalog.fallbackServers().first()
}
