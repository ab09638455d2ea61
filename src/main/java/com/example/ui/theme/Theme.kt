/*
 * Maps the palette colors onto a Material 3 light color scheme and applies it, with the shared
 * typography, to whatever composable content is passed in.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as onTertiary or onError, keep the lightColorScheme defaults.
 */
private val RoyalOrangeColorScheme = lightColorScheme(
    primary = BrandOrangePrimary,
    onPrimary = CardSurfaceWhite,
    primaryContainer = OrangeBgMid,
    onPrimaryContainer = InkPrimary,
    
    secondary = BrandOrangeMid,
    onSecondary = CardSurfaceWhite,
    secondaryContainer = OrangeBgTop,
    onSecondaryContainer = InkDark,

    tertiary = ConnectedEmerald,
    
    background = OrangeBgBottom,
    onBackground = InkPrimary,
    
    surface = CardSurfaceWhite,
    onSurface = InkPrimary,
    
    surfaceVariant = OrangeBgMid,
    onSurfaceVariant = MutedText,
    
    error = DangerRed,
    
    outline = CardBorderPeach
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // No dark scheme is picked, so the app looks the same when the system is in dark mode.
    MaterialTheme(
        colorScheme = RoyalOrangeColorScheme,
        typography = Typography,
        content = content
    )
}
