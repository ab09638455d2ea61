/*
 * Draws a set of layered "3D" Compose widgets: each raised element stacks a solid ledge shape,
 * offset downward, behind a face shape, so the ledge shows as a strip under the face. Pressable
 * faces animate a downward offset that is smaller than the ledge offset, so a sliver of ledge
 * stays visible while pressed. Callers supply all screen state (tunnel status, pro flag, drawer
 * flag) and click lambdas. The composables keep only remembered interaction sources and animation
 * clocks. The hero composable adds a Canvas layer whose colors and radii follow the tunnel status,
 * and a plain formatter at the end turns a count of seconds into text.
 */
package com.norlarex.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BrandOrangeHighlight
import com.example.ui.theme.BrandOrangeLedge
import com.example.ui.theme.BrandOrangeMid
import com.example.ui.theme.BrandOrangePrimary
import com.example.ui.theme.CardBorderPeach
import com.example.ui.theme.CardSurfaceWhite
import com.example.ui.theme.ConnectedEmerald
import com.example.ui.theme.ConnectedEmeraldLedge
import com.example.ui.theme.ConnectingAmber
import com.example.ui.theme.CrownGold
import com.example.ui.theme.CrownGoldLight
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.MutedText
import com.example.ui.theme.OrangeBgBottom
import com.example.ui.theme.OrangeBgMid
import com.example.ui.theme.OrangeBgTop
import com.example.ui.theme.PlusJakartaFontFamily
import com.norlarex.app.R
import com.norlarex.app.model.VpnTunnelStatus
import kotlin.math.cos
import kotlin.math.sin

/**
 * Orange-VPN "Royal 3D" design components.
 */

/** White surface card with a thick bottom "ledge" — the signature 3D card. */
@Composable
fun Royal3DCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    ledgeHeight: Dp = 4.dp,
    borderColor: Color = CardBorderPeach,
    ledgeColor: Color = CardBorderPeach,
    surfaceColor: Color = CardSurfaceWhite,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // One shape is shared by the ledge clip, the face clip and the face border, so all three
    // outlines line up; giving them different radii would let ledge corners peek out around the
    // face.
    val shape = RoundedCornerShape(cornerRadius)
    // The Box takes its size from the Column alone, because matchParentSize children are measured
    // after the other children. The ledge is declared first, so it draws behind the face. Its
    // offset moves drawing, not layout, so the ledge paints ledgeHeight past the Box's measured
    // bottom, into whatever sits below. The face applies clickable before padding, so the padded
    // area also takes taps, and it applies clickable only when onClick is non-null.
    Box(modifier = modifier) {
        // Solid ledge that sits BELOW the top face → real 3D depth
        Box(
            Modifier
                .matchParentSize()
                .offset(y = ledgeHeight)
                .clip(shape)
                .background(ledgeColor)
        )
        // Top face
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(surfaceColor)
                .border(BorderStroke(1.5.dp, borderColor), shape)
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .padding(contentPadding),
            content = content
        )
    }
}

/** Orange gradient 3D button — press sinks the face into the ledge. */
@Composable
fun Royal3DButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isSecondary: Boolean = false,
    leadingIcon: @Composable (() -> Unit)? = null
) {
    // The same remembered source feeds both the clickable and the press reader below, so pressY
    // follows the actual gesture on the face. Without remember, a new source on each recomposition
    // would drop the press state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The 3dp sink is one dp short of the 4dp ledge offset, so 1dp of ledge still shows at full
    // press. The enabled check keeps a disabled button flat.
    val pressY by animateDpAsState(
        targetValue = if (pressed && enabled) 3.dp else 0.dp,
        label = "btnPressOffset"
    )

    // This shape is reused for the ledge clip, the face clip and the face border.
    val shape = RoundedCornerShape(14.dp)
    // The secondary style pairs a pale two-stop fill with dark text and a peach ledge; the primary
    // style uses a three-stop orange fill with white text and an orange ledge.
    val topBrush = if (isSecondary) {
        Brush.verticalGradient(listOf(OrangeBgBottom, OrangeBgMid))
    } else {
        Brush.verticalGradient(listOf(BrandOrangeHighlight, BrandOrangeMid, BrandOrangePrimary))
    }
    val ledge = if (isSecondary) CardBorderPeach else BrandOrangeLedge
    val textColor = if (isSecondary) InkPrimary else Color.White

    // The minimum interactive size keeps the touch target at least 48dp, and the fixed 50dp height
    // exceeds it. Both children fill this Box, so the ledge's 4dp offset paints below its bounds.
    // On the face, offset comes before clip, background and clickable, so the moved face is also
    // the hit area. indication is null, so the sink is the only press feedback.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .height(50.dp)
    ) {
        // ledge
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = 4.dp)
                .clip(shape)
                .background(ledge)
        )
        // face
        Row(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = pressY)
                .clip(shape)
                .background(topBrush)
                .border(
                    1.5.dp,
                    if (isSecondary) CardBorderPeach else BrandOrangeHighlight,
                    shape
                )
                .clickable(interactionSource = interactionSource, indication = null, enabled = enabled) { onClick() }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The 8dp gap is added only with an icon, so a text-only button stays centered with no
            // stray spacing.
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(Modifier.width(8.dp))
            }
            // A disabled button keeps its gradient and dims only the label, to 60% alpha.
            Text(
                text = text,
                color = if (enabled) textColor else textColor.copy(alpha = 0.6f),
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = PlusJakartaFontFamily
            )
        }
    }
}

/**
 * Top bar: bundled app-icon hero + brand name, PRO pill, settings gear.
 */
@Composable
fun OrangeTopBar(
    isPro: Boolean,
    isDrawerOpen: Boolean,
    onProPillClick: () -> Unit,
    onMenuToggleClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceBetween pushes the brand group to the start edge and the action group to the end edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Bundled app icon on a rounded tile with a soft drop shadow.
            Surface(
                modifier = Modifier.size(42.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent,
                shadowElevation = 4.dp
            ) {
                // Crop fills the 42dp tile, and the Surface's 12dp rounded shape trims the image
                // corners and casts the 4dp shadow.
                Image(
                    painter = painterResource(id = R.drawable.app_launcher_icon),
                    contentDescription = "Orange VPN",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    "Orange VPN",
                    color = InkPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = PlusJakartaFontFamily
                )
                // The subtitle is the only text in the brand group that changes with isPro.
                Text(
                    if (isPro) "PRO EDITION · WIREGUARD" else "FAST & SECURE PROXY",
                    color = MutedText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PlusJakartaFontFamily,
                    letterSpacing = 0.7.sp
                )
            }
        }

        // The pill and the gear sit 8dp apart.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Crown / PRO pill — orange "PRO ACTIVE" when subscribed, gold "PRO" upsell otherwise.
            Box(
                modifier = Modifier
                    .testTag("pro_crown_pill")
                    .minimumInteractiveComponentSize()
            ) {
                // The back pill is the PRO pill's ledge. It matches the front pill's size, and the
                // 2.5dp offset leaves a strip visible below the front pill.
                Box(
                    Modifier
                        .matchParentSize()
                        .offset(y = 2.5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (isPro) BrandOrangeLedge else ConnectingAmber)
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    // Because this back pill is sized by matchParentSize, its own padding and
                    // Spacer do not change its size or its parent's size.
                    Spacer(Modifier.height(16.dp))
                }
                // The front pill is sized by its content: a 16dp icon, 5dp gap, text and 12dp/7dp
                // padding. That size sets the parent Box, and so the back pill. Clip comes before
                // background so the gradient takes the pill shape, and clickable comes before
                // padding so the whole pill is tappable.
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (isPro) Brush.horizontalGradient(listOf(BrandOrangePrimary, BrandOrangeMid))
                            else Brush.horizontalGradient(listOf(CrownGoldLight, Color(0xFFFDE68A)))
                        )
                        .border(1.5.dp, if (isPro) BrandOrangeHighlight else CrownGold, RoundedCornerShape(50))
                        .clickable { onProPillClick() }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The crown tint changes with isPro so it contrasts with the orange fill or
                    // the gold fill.
                    Icon(
                        imageVector = Icons.Default.WorkspacePremium,
                        contentDescription = "Pro Status Crown",
                        modifier = Modifier.size(16.dp),
                        tint = if (isPro) Color(0xFFFDE047) else BrandOrangePrimary
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        if (isPro) "PRO ACTIVE" else "PRO",
                        color = if (isPro) Color.White else InkPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = PlusJakartaFontFamily
                    )
                }
            }

            // Settings gear — mini 3D button
            Box(
                modifier = Modifier
                    .testTag("settings_window_button")
                    .minimumInteractiveComponentSize()
                    .size(42.dp)
            ) {
                // The gear ledge uses the same 12dp shape with a 3dp offset. Unlike the buttons
                // above, this face has no press animation.
                Box(Modifier.fillMaxSize().offset(y = 3.dp).clip(RoundedCornerShape(12.dp)).background(CardBorderPeach))
                // The face only reflects isDrawerOpen through its background. Tapping it just
                // calls onMenuToggleClick, so the open state stays with the caller.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isDrawerOpen) OrangeBgTop else CardSurfaceWhite)
                        .border(1.5.dp, CardBorderPeach, RoundedCornerShape(12.dp))
                        .clickable { onMenuToggleClick() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "Open Settings & Mock Location Setup",
                        modifier = Modifier.size(21.dp),
                        tint = InkPrimary
                    )
                }
            }
        }
    }
}

/**
 * Hero map card with an animated radar ping, an orbiting sweep dot and a giant 3D power switch.
 *
 *  - CONNECTED: emerald button and glow.
 *  - CONNECTING / FAILOVER: orange button with an amber glow and the orbiting dot.
 *  - DISCONNECTED: orange button and glow.
 */
@Composable
fun CenterStageMapAndPowerButton(
    tunnelStatus: VpnTunnelStatus,
    onPowerClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Continuous animation clocks
    val infiniteTransition = rememberInfiniteTransition(label = "radarPulse")
    
    // 1. Sweeping Radar Ping (expanding ring from center)
    val radarPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "radarPhase"
    )

    // 2. Orbit dot rotation (0 to 360 degrees)
    val sweepAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweepAngle"
    )

    // 3. Map pin glow pulse
    val pingGlow by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pinGlow"
    )

    // Power button press interactive interaction source
    val interactionSource = remember { MutableInteractionSource() }
    // This press state is not gated by status, and the clickable below has no enabled flag, so the
    // switch responds in every status. The 6dp sink stays 2dp short of the 8dp ledge offset.
    val pressed by interactionSource.collectIsPressedAsState()
    val pressYOffset by animateDpAsState(
        targetValue = if (pressed) 6.dp else 0.dp,
        label = "powerBtnPress"
    )

    // FAILOVER is grouped with CONNECTING here. These two flags decide whether the orbit dot is
    // drawn and which icon is shown.
    val isConnected = tunnelStatus == VpnTunnelStatus.CONNECTED
    val isConnecting = tunnelStatus == VpnTunnelStatus.CONNECTING || tunnelStatus == VpnTunnelStatus.FAILOVER

    // Glow color for the radar rings, orbit dot and map pins
    val primaryButtonColor by animateColorAsState(
        targetValue = when (tunnelStatus) {
            // The animated glow color crossfades when the status changes instead of switching at
            // once, and it tints the track, wave, orbit dot and pins.
            VpnTunnelStatus.CONNECTED -> ConnectedEmerald
            VpnTunnelStatus.CONNECTING, VpnTunnelStatus.FAILOVER -> ConnectingAmber
            VpnTunnelStatus.DISCONNECTED -> BrandOrangePrimary
        },
        label = "glowColor"
    )

    // The area is a fixed 216dp tall. The Canvas fills it and is declared first, so the map, rings
    // and pins draw behind the centered power switch.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(216.dp),
        contentAlignment = Alignment.Center
    ) {
        // ── 1. Map dots and dynamic radar animation under Canvas ──
        Canvas(modifier = Modifier.fillMaxSize()) {
            // These are pixel sizes of the Canvas. The center point anchors the track, the wave
            // and the orbit.
            val w = size.width
            val h = size.height
            val centerX = w / 2f
            val centerY = h / 2f

            // Faint orange dot grid of the world map
            val gridColor = BrandOrangePrimary.copy(alpha = 0.20f)
            // Of this 28 by 13 grid, only cells inside the region masks below get a dot.
            val cols = 28
            val rows = 13
            // Dividing by count plus two leaves margins around the 1-based grid. For example, w =
            // 300px gives 10px spacing, so dots fall at x = 10..280px, leaving 20px of margin on
            // the right. Rows work the same way with h / 15.
            val spacingX = w / (cols + 2)
            val spacingY = h / (rows + 2)

            for (r in 1..rows) {
                for (c in 1..cols) {
                    // Sparse scattered dots pattern to resemble continents
                    val isNorthAmerica = (c in 3..8) && (r in 2..6) || (c in 6..9) && (r in 7..11)
                    val isEuropeAfrica = (c in 12..16) && (r in 2..5) || (c in 13..16) && (r in 6..10)
                    val isAsiaOceania = (c in 17..25) && (r in 2..7) || (c in 22..26) && (r in 9..11)

                    if (isNorthAmerica || isEuropeAfrica || isAsiaOceania) {
                        // A dot's position is its 1-based index times the spacing, which is why
                        // index 0 is never used and the first dot sits one spacing in from the
                        // edge.
                        val px = c * spacingX
                        val py = r * spacingY
                        drawCircle(
                            color = gridColor,
                            radius = 2.6.dp.toPx(),
                            center = Offset(px, py)
                        )
                    }
                }
            }

            // Draw animated radar concentric ring under the power orb
            val maxRadius = 104.dp.toPx()
            // The wave grows from 76dp, just past the 70dp half-width of the 140dp switch, out to
            // 104dp. The static track and the orbit both sit halfway, at 90dp.
            val minRadius = 76.dp.toPx()
            
            // Static subtle glowing track
            drawCircle(
                color = primaryButtonColor.copy(alpha = 0.16f),
                radius = minRadius + 14.dp.toPx(),
                center = Offset(centerX, centerY),
                style = Stroke(width = 1.5.dp.toPx())
            )

            // Expanding wave ping
            val expandedRadius = minRadius + (maxRadius - minRadius) * radarPhase
            // The wave fades as it grows. At phase 0.5 the radius is 76 + 28 × 0.5 = 90dp, and the
            // alpha is 0.5 × 0.38 = 0.19. At phase 1 it reaches 104dp fully transparent, then
            // restarts at 76dp.
            val waveAlpha = (1f - radarPhase) * 0.38f
            drawCircle(
                color = primaryButtonColor.copy(alpha = waveAlpha),
                radius = expandedRadius,
                center = Offset(centerX, centerY),
                style = Stroke(width = 2.5.dp.toPx())
            )

            // Orbiting dot around the button while connecting or connected
            if (isConnecting || isConnected) {
                // Canvas y points down, so increasing angles move the dot clockwise from the 3
                // o'clock position; at 90° it sits directly below the center. The orbit radius
                // equals the static track radius, so the dot rides along the track.
                val sweepRad = Math.toRadians(sweepAngle.toDouble())
                val orbitX = centerX + (minRadius + 14.dp.toPx()) * cos(sweepRad).toFloat()
                val orbitY = centerY + (minRadius + 14.dp.toPx()) * sin(sweepRad).toFloat()
                
                drawCircle(
                    color = primaryButtonColor,
                    radius = 4.5.dp.toPx(),
                    center = Offset(orbitX, orbitY)
                )
            }

            // Fixed glowing map pins
            val pinPositions = listOf(
                Offset(w * 0.18f, h * 0.34f),
                Offset(w * 0.34f, h * 0.24f),
                Offset(w * 0.68f, h * 0.26f),
                Offset(w * 0.82f, h * 0.68f)
            )

            // The halo scales with pingGlow. At 0.45 its radius is 4.5dp, equal to the core, so it
            // is hidden. At 1 it reaches 10dp with alpha 0.26.
            pinPositions.forEach { pin ->
                // Halo around points
                drawCircle(
                    color = primaryButtonColor.copy(alpha = 0.26f * pingGlow),
                    radius = 10.dp.toPx() * pingGlow,
                    center = pin
                )
                // Core point
                drawCircle(
                    color = primaryButtonColor,
                    radius = 4.5.dp.toPx(),
                    center = pin
                )
                // Inner point solid
                drawCircle(
                    color = Color.White,
                    radius = 1.8.dp.toPx(),
                    center = pin
                )
            }
        }

        // ── 2. Foreground Giant Circular Switch (Power Button) ──
        val brush = when (tunnelStatus) {
            // These when expressions have no else branch, so they compile only while every status
            // is listed, and adding a status means updating each one.
            VpnTunnelStatus.CONNECTED -> {
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF22C55E),
                        ConnectedEmerald,
                        ConnectedEmeraldLedge
                    )
                )
            }
            VpnTunnelStatus.CONNECTING, VpnTunnelStatus.FAILOVER -> {
                Brush.verticalGradient(
                    listOf(
                        BrandOrangeHighlight,
                        BrandOrangeMid,
                        BrandOrangePrimary
                    )
                )
            }
            // This gradient is identical to the connecting one, so disconnected and connecting
            // differ only in the canvas glow color, the orbit dot, the icon description and the
            // label.
            VpnTunnelStatus.DISCONNECTED -> {
                Brush.verticalGradient(
                    listOf(
                        BrandOrangeHighlight,
                        BrandOrangeMid,
                        BrandOrangePrimary
                    )
                )
            }
        }

        // Only CONNECTED gets the emerald ledge; every other status falls to the orange ledge.
        val ledge = when (tunnelStatus) {
            VpnTunnelStatus.CONNECTED -> ConnectedEmeraldLedge
            else -> BrandOrangeLedge
        }

        // 38dp corners on a 140dp square give a rounded square rather than a circle.
        val shape = RoundedCornerShape(38.dp)

        // Both children are 140dp. The ledge is fixed 8dp low, while the face moves by
        // pressYOffset, and its clickable follows the offset face.
        Box(
            modifier = Modifier
                .size(140.dp)
                .testTag("power_connect_button"),
            contentAlignment = Alignment.Center
        ) {
            // Ledge depth
            Box(
                Modifier
                    .size(140.dp)
                    .offset(y = 8.dp)
                    .clip(shape)
                    .background(ledge)
            )
            // Main body gradient
            Box(
                Modifier
                    .size(140.dp)
                    .offset(y = pressYOffset)
                    .clip(shape)
                    .background(brush)
                    .border(2.5.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.65f), Color.Transparent)), shape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // The switch reports a tap in every status. Whether that means connect or
                        // disconnect is decided by the caller.
                        onPowerClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Core glyphs + text inside the switch
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        Modifier
                            .size(66.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f))
                            .border(1.5.dp, Color.White.copy(alpha = 0.45f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The shield appears only when connected; connecting and failover still
                        // show the power glyph, and each status gets its own spoken description.
                        Icon(
                            imageVector = if (isConnected) Icons.Default.Shield else Icons.Default.PowerSettingsNew,
                            contentDescription = when (tunnelStatus) {
                                VpnTunnelStatus.CONNECTED -> "Disconnect VPN"
                                VpnTunnelStatus.CONNECTING, VpnTunnelStatus.FAILOVER -> "Connecting VPN"
                                VpnTunnelStatus.DISCONNECTED -> "Connect VPN"
                            },
                            modifier = Modifier.size(36.dp),
                            tint = Color.White
                        )
                    }
                    
                    Spacer(Modifier.height(8.dp))
                    // The label is the one place that tells CONNECTING and FAILOVER apart.
                    Text(
                        text = when (tunnelStatus) {
                            VpnTunnelStatus.CONNECTED -> "PROTECTED"
                            VpnTunnelStatus.CONNECTING -> "CONNECTING…"
                            VpnTunnelStatus.FAILOVER -> "FAILOVER…"
                            VpnTunnelStatus.DISCONNECTED -> "TAP TO CONNECT"
                        },
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = PlusJakartaFontFamily,
                        letterSpacing = 0.8.sp
                    )
                }
            }
        }
    }
}

/**
 * Tiny four-bar speed meter; bars up to [bars] are lit.
 */
@Composable
fun SpeedBarMeter(
    bars: Int,  // 1 to 4
    modifier: Modifier = Modifier
) {
    // The color depends only on the count. 4 or more is emerald, exactly 3 is mid orange, and
    // anything lower, including 0 or negatives, is amber; with 0 or fewer, no bar is lit, so the
    // amber is never shown.
    val colorActive = when {
        bars >= 4 -> ConnectedEmerald
        bars == 3 -> BrandOrangeMid
        else -> ConnectingAmber
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.5.dp)
    ) {
        // The loop always draws four bars. A value of bars above 4 simply lights all of them.
        for (i in 1..4) {
            // Heights step 9, 12, 15 and 18dp. With bottom alignment this forms a rising
            // staircase.
            val heightVal = (i * 3 + 6).dp
            Box(
                Modifier
                    .width(3.5.dp)
                    .height(heightVal)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (i <= bars) colorActive else CardBorderPeach.copy(alpha = 0.45f)
                    )
            )
        }
    }
}

/**
 * Formats a number of seconds as HH:MM:SS.
 */
fun formatDurationHhMmSs(totalSeconds: Long): String {
    // Hours are not wrapped at 24, so 90000 seconds gives "25:00:00", and hours above 99 widen the
    // first field.
    val hrs = totalSeconds / 3600
    // The remainder after whole hours gives the minutes. For example, 3725 gives 3725 % 3600 =
    // 125, and 125 / 60 = 2.
    val mins = (totalSeconds % 3600) / 60
    val secs = totalSeconds % 60
    // Each field is zero-padded to two digits, so 3725 seconds formats as "01:02:05".
    return String.format("%02d:%02d:%02d", hrs, mins, secs)
}
