package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Premium Orange Theme Palettes
val OrangeBgTop = Color(0xFFFED7AA)
/**
 * Every colour here is ARGB with alpha FF, so all are fully opaque.
 */
val OrangeBgMid = Color(0xFFFFEDD5)
val OrangeBgBottom = Color(0xFFFFF7ED)

val BrandOrangePrimary = Color(0xFFEA580C) // vibrant orange
val BrandOrangeHighlight = Color(0xFFFB923C) // inner orange highlight
val BrandOrangeMid = Color(0xFFF97316) // saturated mid-orange
val BrandOrangeLedge = Color(0xFF9A3412) // deep ledge/shadow
val BrandOrangeDeepLedge = Color(0xFFC2410C) // extra deep ledge

val InkPrimary = Color(0xFF3B1106) // dark brown ink
val InkDark = Color(0xFF431407) // dark text color
val MutedText = Color(0xFF7C2D12) // muted brown text
val MutedSubtle = Color(0xFF9A5838) // subtle labels

val CardSurfaceWhite = Color(0xFFFFFFFF)
val CardWarmCream = Color(0xFFFFFBF5)
val CardBorderPeach = Color(0xFFFDBA74)
val CardLedgeShadow = Color(0xFFF59E0B) // amber ledge

val ConnectedEmerald = Color(0xFF16A34A) // emerald green
val ConnectedEmeraldLight = Color(0xFFDCFCE7) // pale mint
val ConnectedEmeraldLedge = Color(0xFF15803D) // ledge green
val ConnectingAmber = Color(0xFFD97706) // amber
/**
 * This has the same value as MutedSubtle. Changing one does not change the other.
 */
val DisconnectedSlate = Color(0xFF9A5838)
val DangerRed = Color(0xFFDC2626)

/**
 * This has the same value as CardLedgeShadow. Keep them in step by hand if both must match.
 */
val CrownGold = Color(0xFFF59E0B)
val CrownGoldLight = Color(0xFFFEF3C7)
