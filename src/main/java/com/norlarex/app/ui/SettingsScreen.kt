/*
 * Draws the settings page as titled card sections in which each row reads one flag from
 * OrangeUiState and writes back through a view-model setter. The page holds no state of its own,
 * so a toggle shows its new value only once the view model publishes it. A lifecycle observer
 * re-reads device-dependent state on each resume, because the battery and developer-option screens
 * launched from here belong to the system. Icons are raw composable functions from
 * ComposableSingletonsSettingsScreen and are drawn through SettingsIcon.
 */
package com.norlarex.app.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.R
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.MutedSubtle
import com.example.ui.theme.MutedText
import com.example.ui.theme.OrangeBgBottom
import com.example.ui.theme.PlusJakartaFontFamily
import com.norlarex.app.model.MockLocationReadiness
import com.norlarex.app.network.OrangeApiClient
import com.norlarex.app.ui.components.Royal3DButton
import com.norlarex.app.ui.components.Royal3DCard
import com.norlarex.app.ui.dialogs.OrangeDialogs
import com.norlarex.app.viewmodel.NorlaRexViewModel
import com.norlarex.app.viewmodel.OrangeUiState

/** Settings page: tunnel toggles, battery, mock location, Pro access hub, support links. */
@Composable
fun SettingsScreen(state: OrangeUiState, vm: NorlaRexViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Battery optimisation and mock-location readiness change in the system's own screens, so they
    // are read again each time the user comes back.
    DisposableEffect(lifecycleOwner) {
        // Every event other than ON_RESUME is ignored, so returning from any other activity also
        // triggers a refresh.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshDeviceStates()
        }
        // A newly added observer is brought up to the lifecycle's current state with the events it
        // missed, so ON_RESUME also fires once when the page first appears.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block must end with its onDispose result, which is built here from
        // the same owner and observer. A change of lifecycleOwner restarts the effect with a new
        // observer.
        SettingsScreenOnDisposeClosure(lifecycleOwner, observer)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OrangeBgBottom)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = vm::closeSettings) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = InkPrimary)
            }
            Text("Settings", color = InkPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = PlusJakartaFontFamily)
        }

        SettingsSection("CONNECTION") {
            // The kill switch is the only row on this page given an icon; every other ToggleRow
            // passes none and draws text only.
            ToggleRow(
                stringResource(R.string.kill_switch_title), stringResource(R.string.kill_switch_subtitle),
                state.killSwitchEnabled, vm::setKillSwitchEnabled, ComposableSingletonsSettingsScreen.killSwitchIcon
            )
            ToggleRow("Auto-connect", "Connect when the app opens", state.autoConnectEnabled, vm::setAutoConnectEnabled)
            ToggleRow("Start on boot", "Connect when the phone starts", state.autoStartOnBootEnabled, vm::setAutoStartOnBootEnabled)
            ToggleRow("Auto-failover", "Move to another node if this one fails", state.autoFailoverEnabled, vm::setAutoFailoverEnabled)
        }

        SettingsSection("BATTERY") {
            Text(
                if (state.isBatteryOptimizationIgnored) "Unrestricted: the tunnel keeps running in the background"
                else "Optimised: Android may stop the tunnel in the background",
                color = MutedText, fontSize = 13.sp, fontFamily = PlusJakartaFontFamily
            )
            // The button shows only while optimisation is still on. After the user allows
            // background use, the resume refresh hides it.
            if (!state.isBatteryOptimizationIgnored) {
                // The intent comes from the view model and is started with this composable's
                // context.
                Royal3DButton("Allow background use", { context.startActivity(vm.batteryOptimizationIntent()) }, Modifier.fillMaxWidth(), isSecondary = true)
            }
        }

        SettingsSection("MOCK LOCATION") {
            ToggleRow("Mock location", "Place the device at the server's city", state.mockLocationEnabled, vm::setMockLocationEnabled)
            // The when covers each readiness value, so the message always matches the state the
            // view model last detected.
            Text(
                when (state.mockLocationReadiness) {
                    MockLocationReadiness.DEV_OPTIONS_DISABLED -> "Developer options are off."
                    MockLocationReadiness.APP_NOT_SELECTED -> "Choose Orange VPN as the mock location app in developer options."
                    MockLocationReadiness.READY -> "Ready: Orange VPN is the mock location app."
                },
                color = MutedText, fontSize = 13.sp, fontFamily = PlusJakartaFontFamily
            )
            // Whatever the user changes in developer options is picked up by the resume observer
            // above when they come back.
            Royal3DButton(
                "Developer options",
                { context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) },
                Modifier.fillMaxWidth(),
                isSecondary = true,
                leadingIcon = { SettingsIcon(ComposableSingletonsSettingsScreen.developerModeIcon) }
            )
            // Pushing coordinates is enabled only in READY, while the toggle above stays usable in
            // every readiness state.
            Royal3DButton(
                "Set location now",
                vm::pushMockCoordinatesForSelectedServer,
                Modifier.fillMaxWidth(),
                enabled = state.mockLocationReadiness == MockLocationReadiness.READY,
                leadingIcon = { SettingsIcon(ComposableSingletonsSettingsScreen.mockLocationIcon) }
            )
        }

        // The resource title is upper-cased here to match the other hard-coded section titles.
        SettingsSection(stringResource(R.string.pro_access_hub_title).uppercase()) {
            // proCode is shown only while isPro is true.
            Text(
                if (state.isPro) "Pro active · ${state.proCode}" else "Free plan",
                color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily
            )
            // Both key rows open the same redeem dialog: this row passes false, and the switch row
            // below passes true.
            LinkRow(stringResource(R.string.enter_access_key), ComposableSingletonsSettingsScreen.accessKeyIcon) { vm.openRedeemDialog(false) }
            LinkRow("Switch to another key", ComposableSingletonsSettingsScreen.switchKeyIcon) { vm.openRedeemDialog(true) }
            Royal3DButton(
                "Devices",
                vm::openDevicesDialog,
                Modifier.fillMaxWidth(),
                leadingIcon = { SettingsIcon(ComposableSingletonsSettingsScreen.devicesIcon) }
            )
            // state.upgradeUrl is handed to openLink unchanged.
            Royal3DButton(
                stringResource(R.string.get_free_pro_key),
                { openLink(context, state.upgradeUrl) },
                Modifier.fillMaxWidth(),
                leadingIcon = { SettingsIcon(ComposableSingletonsSettingsScreen.premiumIcon) }
            )
        }

        SettingsSection("HELP") {
            // The support and privacy links are constants on OrangeApiClient, not values from
            // state.
            LinkRow(stringResource(R.string.support_label), ComposableSingletonsSettingsScreen.supportIcon) {
                openLink(context, OrangeApiClient.SUPPORT_URL)
            }
            LinkRow(stringResource(R.string.privacy_policy_label), ComposableSingletonsSettingsScreen.privacyPolicyIcon) {
                openLink(context, OrangeApiClient.PRIVACY_URL)
            }
        }
        Spacer(Modifier.height(12.dp))
    }
    // OrangeDialogs is composed here as well because HiddenToolsNavGraph shows this page in place
    // of the main screen, which composes it too.
    OrangeDialogs(state, vm)
}

/** Draws one of the settings singletons' icons, which are stored as raw composable functions. */
@Composable
private fun SettingsIcon(icon: Function2<Composer, Int, Unit>) = icon(currentComposer, 0)

/**
 * The content runs inside a Column with 10 dp gaps inside a card, so callers add no spacing
 * between their rows.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(title, color = MutedSubtle, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = PlusJakartaFontFamily, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(6.dp))
        Royal3DCard(content = { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) })
    }
}

/**
 * The whole row is the toggle target with Role.Switch, so a tap anywhere flips the value and
 * accessibility reads the row as one switch.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    icon: Function2<Composer, Int, Unit>? = null
) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            SettingsIcon(icon)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
            Text(subtitle, color = MutedText, fontSize = 12.sp, fontFamily = PlusJakartaFontFamily)
        }
        // onCheckedChange = null makes the Switch display-only, so a tap is handled once by the
        // row's toggleable rather than twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A tappable row with an icon and a title; the click runs the caller's onClick.
 */
@Composable
private fun LinkRow(title: String, icon: Function2<Composer, Int, Unit>, onClick: () -> Unit) {
    // The padding comes after clickable, so the vertical padding is part of the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsIcon(icon)
        Spacer(Modifier.width(10.dp))
        Text(title, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
    }
}
