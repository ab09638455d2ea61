/*
 * Renders the upgrade, redeem-key and devices dialogs from flags in OrangeUiState, each drawn
 * inside the same card frame. OrangeDialogs reads the state's show flags and wires each dialog's
 * callbacks to NorlaRexViewModel methods, so dialogs open and close only when the view model flips
 * those flags, never through local state. RedeemDialog is the only one with state of its own, the
 * typed key. All other text, errors and busy flags arrive as parameters and are redrawn on each
 * recomposition.
 */
package com.norlarex.app.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.ConnectedEmerald
import com.example.ui.theme.DangerRed
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.MutedText
import com.example.ui.theme.PlusJakartaFontFamily
import com.norlarex.app.ui.components.Royal3DButton
import com.norlarex.app.ui.components.Royal3DCard
import com.norlarex.app.ui.openLink
import com.norlarex.app.viewmodel.NorlaRexViewModel
import com.norlarex.app.viewmodel.OrangeUiState

/** Shows whichever dialog the state asks for. */
@Composable
fun OrangeDialogs(state: OrangeUiState, vm: NorlaRexViewModel) {
    // Read here during composition because openLink needs a Context, and the click lambda runs
    // later, outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // These are independent ifs rather than a when, so if the state sets more than one flag, more
    // than one dialog is composed at once.
    if (state.showUpgradeDialog) {
        // The lambda captures state.upgradeUrl from this composition. A newer state recomposes and
        // builds a new lambda with the newer URL.
        UpgradeDialog(onDismiss = vm::closeUpgradeDialog, onUpgrade = { openLink(context, state.upgradeUrl) })
    }
    if (state.showRedeemDialog) {
        RedeemDialog(
            isSwitchMode = state.isSwitchKeyMode,
            isRedeeming = state.isRedeeming,
            error = state.redeemError,
            successMessage = state.redeemSuccessMessage,
            onRedeem = vm::redeem,
            onDismiss = vm::closeRedeemDialog
        )
    }
    if (state.showDevicesDialog) {
        // Counts are passed even while loading, but the dialog shows "Loading…" instead of them
        // until isLoadingDevices turns false.
        DevicesDialog(state.isLoadingDevices, state.myCodeUsed, state.myCodeMax, vm::closeDevicesDialog)
    }
}

/** Card-shaped dialog with a title row and its close button. */
@Composable
private fun OrangeDialogFrame(
    title: String,
    onDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    titleIcon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Back presses and taps outside the card call the same onDismiss as the close button, so every
    // close path ends in the same view-model method.
    Dialog(onDismissRequest = onDismiss) {
        // The bottom padding leaves room for the card's ledge inside the dialog window.
        Royal3DCard(Modifier.padding(bottom = 4.dp), cornerRadius = 24.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spacer is added only together with an icon, so a title without an icon
                // starts flush at the row's start.
                if (titleIcon != null) {
                    titleIcon()
                    Spacer(Modifier.width(8.dp))
                }
                // weight(1f) gives the title all leftover width, which pushes the close button to
                // the row's end.
                Text(
                    title,
                    Modifier.weight(1f),
                    color = InkPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = PlusJakartaFontFamily
                )
                IconButton(onClick = onDismiss, content = closeIcon)
            }
            // Callers emit their items straight into this block and get 12 dp gaps between them
            // without wrapping them in their own Column.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        }
    }
}

/**
 * The dialog does not close itself after onUpgrade. It stays open until onDismiss makes the view
 * model clear showUpgradeDialog.
 */
@Composable
fun UpgradeDialog(onDismiss: () -> Unit, onUpgrade: () -> Unit) {
    OrangeDialogFrame("Upgrade to Pro", onDismiss, ComposableSingletonsOrangeDialogs.closeUpgradeIcon) {
        Text(
            "Pro unlocks every location, featured gateways and more devices per key.",
            color = MutedText,
            fontSize = 14.sp,
            fontFamily = PlusJakartaFontFamily
        )
        Royal3DButton(
            "Get Pro",
            onUpgrade,
            Modifier.fillMaxWidth(),
            leadingIcon = ComposableSingletonsOrangeDialogs.premiumBadgeIcon
        )
    }
}

/** Redeem a Pro key, or in switch mode move this device to another key. */
@Composable
fun RedeemDialog(
    isSwitchMode: Boolean,
    isRedeeming: Boolean,
    error: String?,
    successMessage: String?,
    onRedeem: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Lives only while the dialog is in composition, so closing and reopening starts with an empty
    // field. rememberSaveable keeps the text across configuration changes and is not cleared on
    // error, which lets the user edit and retry.
    var code by rememberSaveable { mutableStateOf("") }
    OrangeDialogFrame(
        if (isSwitchMode) "Switch Pro key" else "Redeem Pro key",
        onDismiss,
        ComposableSingletonsOrangeDialogs.closeRedeemIcon,
        ComposableSingletonsOrangeDialogs.keyIcon
    ) {
        ComposableSingletonsOrangeDialogs.accessKeyLabel()
        // Disabled while a redeem is in flight, so the key being checked cannot be edited under
        // it.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRedeeming,
            placeholder = ComposableSingletonsOrangeDialogs.accessKeyPlaceholder,
            textStyle = TextStyle(fontFamily = JetBrainsMonoFontFamily, color = InkPrimary),
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        // Both texts are optional, and both would show if the state held both. The view model's
        // redeem clears both at the start of each attempt.
        error?.let { Text(it, color = DangerRed, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily) }
        successMessage?.let { Text(it, color = ConnectedEmerald, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily) }
        // Sends the field's text as is. A blank key is caught by the view model's redeem, which
        // sets an error without calling the server.
        Royal3DButton(
            when {
                // Checked before the mode, so the button reads "Checking…" in both redeem and
                // switch mode while a request runs.
                isRedeeming -> "Checking…"
                isSwitchMode -> "Switch key"
                else -> "Redeem"
            },
            { onRedeem(code) },
            Modifier.fillMaxWidth(),
            enabled = !isRedeeming
        )
    }
}

/** How many devices use this device's Pro key, out of how many it allows. */
@Composable
fun DevicesDialog(isLoading: Boolean, used: Int, max: Int, onDismiss: () -> Unit) {
    OrangeDialogFrame("Devices", onDismiss, ComposableSingletonsOrangeDialogs.closeDevicesIcon) {
        // For example, with isLoading false, used 2 and max 5, this reads "2 of 5 devices use this
        // key".
        Text(
            if (isLoading) "Loading…" else "$used of $max devices use this key",
            color = InkPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = PlusJakartaFontFamily
        )
    }
}
