/*
 * Holds nine settings-screen icon composables, each created once as a property of this singleton
 * so that every composition reuses the same lambda instance rather than building a new one. Each
 * lambda draws a single Material Icon with no content description, a fixed tint and a fixed size
 * in dp. Callers use them through the raw Composer-and-Int function type that each one is cast to.
 */
package com.norlarex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeveloperMode
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BrandOrangePrimary

/** Shared icon lambdas used by the settings screen. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsSettingsScreen {

    /**
     * The cast exposes the lambda as a function taking a Composer and an Int, which the Suppress
     * annotation on the object covers. The integer passed to composableLambdaInstance is this
     * lambda's key, and each property in this object uses a different key.
     */
    internal val switchKeyIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1573288225, false, @Composable {
      // A null contentDescription makes accessibility services treat the icon as decorative, so
      // the surrounding row's text must carry its meaning.
      Icon(imageVector = Icons.Default.SwapHoriz, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    /**
     * This is one of two icons here tinted white instead of BrandOrangePrimary. The other is
     * mockLocationIcon.
     */
    internal val devicesIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(207778760, false, @Composable {
      Icon(imageVector = Icons.Default.Devices, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    internal val accessKeyIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-928734387, false, @Composable {
      Icon(imageVector = Icons.Default.Key, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    /**
     * The tint is a fixed ARGB literal rather than a theme constant, so changing
     * BrandOrangePrimary does not affect this icon.
     */
    internal val premiumIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(454192310, false, @Composable {
      Icon(imageVector = Icons.Default.WorkspacePremium, contentDescription = null, tint = Color(0xFFFDE047), modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    internal val killSwitchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(65262212, false, @Composable {
      // This icon is drawn at 15 dp, one dp smaller than every other icon in this object, so it
      // takes less room in its row.
      Icon(imageVector = Icons.Default.VpnLock, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(15.dp))
    }) as Function2<Composer, Int, Unit>

    internal val supportIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(2108573745, false, @Composable {
      Icon(imageVector = Icons.Default.SupportAgent, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    internal val privacyPolicyIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1841091046, false, @Composable {
      Icon(imageVector = Icons.Default.Policy, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    internal val developerModeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1129208114, false, @Composable {
      Icon(imageVector = Icons.Default.DeveloperMode, contentDescription = null, tint = BrandOrangePrimary, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>

    internal val mockLocationIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-912809659, false, @Composable {
      // Like devicesIcon, this icon is white rather than brand orange, so it needs a background
      // that contrasts with white.
      Icon(imageVector = Icons.Default.GpsFixed, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
    }) as Function2<Composer, Int, Unit>
}
