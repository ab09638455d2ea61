/*
 * Lays out the home screen from one OrangeUiState snapshot and sends every user action to the view
 * model. The power button can run through up to two system screens before vm.connect. The first is
 * the notification permission request on Android 13 and later. The second is the VPN consent
 * screen, shown only when VpnService.prepare returns an intent. Both launchers are registered with
 * rememberLauncherForActivityResult, so their results come back to this composition. The location
 * sheet and the dialogs are drawn over the column as the state flags ask.
 */
package com.norlarex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.R
import com.example.ui.theme.ConnectedEmerald
import com.example.ui.theme.ConnectingAmber
import com.example.ui.theme.DangerRed
import com.example.ui.theme.DisconnectedSlate
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.MutedText
import com.example.ui.theme.OrangeBgBottom
import com.example.ui.theme.OrangeBgMid
import com.example.ui.theme.OrangeBgTop
import com.example.ui.theme.PlusJakartaFontFamily
import com.norlarex.app.model.VpnTunnelStatus
import com.norlarex.app.ui.components.CenterStageMapAndPowerButton
import com.norlarex.app.ui.components.LocationSelectorSheet
import com.norlarex.app.ui.components.OrangeTopBar
import com.norlarex.app.ui.components.Royal3DCard
import com.norlarex.app.ui.components.SpeedBarMeter
import com.norlarex.app.ui.components.formatDurationHhMmSs
import com.norlarex.app.ui.dialogs.OrangeDialogs
import com.norlarex.app.viewmodel.NorlaRexViewModel
import com.norlarex.app.viewmodel.OrangeUiState

/** Opens a web link in whatever app handles it. */
internal fun openLink(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Home screen: top bar, power button, status, selected location, IPs, timer, banner and announce strip. */
@Composable
fun NorlaRexMainScreen(state: OrangeUiState, vm: NorlaRexViewModel) {
    val context = LocalContext.current
    // The VPN consent screen: OK means the user allowed this app to set up the tunnel.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as a cancelled consent dialog, leaves the tunnel down and does
        // nothing else.
        if (it.resultCode == Activity.RESULT_OK) vm.connect()
    }
    // remember keyed on the launcher keeps one wrapper for as long as the launcher stays the same;
    // launchConsent receives the consent intent below.
    val launchConsent = remember(consentLauncher) { NorlaRexMainScreenInitiateConnectOrSwitchClosure(consentLauncher) }
    // VpnService.prepare returns null once this app already holds VPN consent, so connect runs at
    // once. Otherwise its intent goes to launchConsent, and connect waits for the launcher result
    // above.
    val initiateConnect = {
        val consent = VpnService.prepare(context)
        if (consent != null) launchConsent(consent) else vm.connect()
    }
    // Whatever the user answers, the connection goes on: the notification only shows the tunnel's state.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { initiateConnect() }
    // askNotifications receives the permission-request intent built in onPowerClick.
    val askNotifications = remember(notificationLauncher) { NorlaRexMainScreenNotificationPermissionLauncherClosure(notificationLauncher) }

    // Any status other than DISCONNECTED, including CONNECTING and FAILOVER, turns the button into
    // a disconnect.
    val onPowerClick = {
        if (state.tunnelStatus != VpnTunnelStatus.DISCONNECTED) {
            vm.disconnect()
        } else if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission request is sent as a plain intent made by
            // RequestMultiplePermissions.createIntent, so its reply reaches notificationLauncher
            // rather than a permission contract callback.
            askNotifications(ActivityResultContracts.RequestMultiplePermissions().createIntent(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS)))
        } else {
            // Below API 33, or with the permission already granted, the flow goes straight to the
            // consent check.
            initiateConnect()
        }
    }

    // The whole column scrolls, so the lower cards stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(OrangeBgTop, OrangeBgMid, OrangeBgBottom)))
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // The menu button only opens settings; HiddenToolsNavGraph then replaces this screen for
        // as long as isSettingsPageOpen is true.
        OrangeTopBar(
            isPro = state.isPro,
            isDrawerOpen = state.isSettingsPageOpen,
            onProPillClick = vm::openUpgradeDialog,
            onMenuToggleClick = vm::openSettings
        )
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The announce card shows only while announceText is non-null. It gets a click action
            // only when announceUrl is also set; otherwise onClick is null.
            state.announceText?.let { text ->
                Royal3DCard(
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    onClick = state.announceUrl?.let { url -> { openLink(context, url) } }
                ) {
                    Text(text, color = InkPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
                }
            }
            // The error banner stays on screen until dismissBanner clears it in the view model.
            state.statusBannerMessage?.let { message ->
                Row(
                    Modifier.fillMaxWidth().background(DangerRed.copy(alpha = 0.12f)).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(message, Modifier.weight(1f), color = DangerRed, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
                    IconButton(onClick = vm::dismissBanner) {
                        Icon(Icons.Default.Close, "Dismiss Banner", tint = DangerRed)
                    }
                }
            }

            CenterStageMapAndPowerButton(tunnelStatus = state.tunnelStatus, onPowerClick = onPowerClick)

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The string when lists every status with no else branch, so a new status has to
                // be added here before this compiles.
                Text(
                    stringResource(
                        when (state.tunnelStatus) {
                            VpnTunnelStatus.CONNECTED -> R.string.status_connected
                            VpnTunnelStatus.CONNECTING -> R.string.status_connecting
                            VpnTunnelStatus.FAILOVER -> R.string.status_reconnecting
                            VpnTunnelStatus.DISCONNECTED -> R.string.status_disconnected
                        }
                    ),
                    color = when (state.tunnelStatus) {
                        // In the colour choice, CONNECTING and FAILOVER share the amber else
                        // branch.
                        VpnTunnelStatus.CONNECTED -> ConnectedEmerald
                        VpnTunnelStatus.DISCONNECTED -> DisconnectedSlate
                        else -> ConnectingAmber
                    },
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = PlusJakartaFontFamily
                )
                Text(
                    formatDurationHhMmSs(state.sessionSeconds),
                    color = MutedText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily
                )
            }

            val location = state.selectedLocation
            // Tapping the card opens the location sheet, which is composed at the end of this
            // function.
            Royal3DCard(modifier = Modifier.testTag("selected_location_card"), onClick = vm::openLocationSheet) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(location.flagEmoji, fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(location.countryName, color = InkPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = PlusJakartaFontFamily)
                        Text(location.displayCity, color = MutedText, fontSize = 13.sp, fontFamily = PlusJakartaFontFamily)
                    }
                    SpeedBarMeter(location.speedBars)
                }
            }

            Royal3DCard {
                // The label and value switch together. Before CONNECTED, including while
                // connecting, the direct IP is shown. Once connected, exitIp is shown unless
                // isVerifyingIp is still true.
                val connected = state.tunnelStatus == VpnTunnelStatus.CONNECTED
                Text(
                    if (connected) stringResource(R.string.exit_ip_label) else "Direct IP",
                    color = MutedText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PlusJakartaFontFamily
                )
                Text(
                    when {
                        !connected -> state.directIp
                        state.isVerifyingIp -> "Verifying…"
                        else -> state.exitIp
                    },
                    color = InkPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The sheet is composed outside the scrolling column. Refresh, search, group, favourite and
    // select callbacks all go back to the view model, and the sheet sees their effect in the next
    // state.
    if (state.isLocationSheetOpen) {
        LocationSelectorSheet(
            state = state,
            onDismiss = vm::closeLocationSheet,
            onRefresh = vm::loadServers,
            onSearch = vm::setSearchQuery,
            onToggleGroup = vm::toggleCountryGroup,
            onToggleFavourite = vm::toggleFavourite,
            onSelect = vm::selectLocation
        )
    }
    // OrangeDialogs gets the same state and view model. SettingsScreen composes it as well, and
    // HiddenToolsNavGraph shows only one of the two screens at a time.
    OrangeDialogs(state, vm)
}
