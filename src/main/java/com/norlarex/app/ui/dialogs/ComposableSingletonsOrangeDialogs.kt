/*
 * Holds composable lambdas for the upgrade, redeem and devices dialogs: close buttons, a badge
 * icon, a key icon, and the access-key field's label and placeholder. Because each is a property
 * of an object, every lambda is created once and the same instance is reused wherever it is
 * referenced.
 */
package com.norlarex.app.ui.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.BrandOrangePrimary
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.MutedText
import com.example.ui.theme.PlusJakartaFontFamily

internal object ComposableSingletonsOrangeDialogs {

    /**
     * The three close icons differ only in contentDescription, which gives accessibility services
     * a separate label for each dialog.
     */
    internal val closeUpgradeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close Upgrade Modal",
            tint = MutedText
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val premiumBadgeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.WorkspacePremium,
            contentDescription = null,
            tint = Color(0xFFFDE047),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Decorative like the badge, but sized 17.dp and tinted with the brand colour.
     */
    internal val keyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null,
            tint = BrandOrangePrimary,
            modifier = Modifier.size(17.dp)
        )
    }

    internal val closeRedeemIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close Redeem Modal",
            tint = MutedText
        )
    }

    /**
     * No color is given, so the text takes its colour from the surrounding text style.
     */
    internal val accessKeyLabel: @Composable () -> Unit = {
        Text(
            text = "PRO ACCESS KEY (e.g. ORANGEPRO)",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = PlusJakartaFontFamily
        )
    }

    /**
     * The placeholder uses MutedText at half alpha and a monospace family.
     */
    internal val accessKeyPlaceholder: @Composable () -> Unit = {
        Text(
            text = "PROA1B2C3",
            color = MutedText.copy(alpha = 0.5f),
            fontFamily = JetBrainsMonoFontFamily
        )
    }

    internal val closeDevicesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close Devices Modal",
            tint = MutedText
        )
    }
}
