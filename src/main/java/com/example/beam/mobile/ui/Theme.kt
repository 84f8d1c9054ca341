/*
 * Defines two dark Material 3 color schemes, a theme wrapper that chooses between them, and a
 * modifier that paints decorative gradient circles. BeamTheme hands the chosen scheme to
 * MaterialTheme, so composables inside content read their colors from it. kidsBubbles draws behind
 * whatever it modifies and shares no state with the theme.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.max

// Default dark theme.
val BeamColors = darkColorScheme(
    primary = Color(0xFF7EA6FF),
    onPrimary = Color(0xFF0A1B3D),
    primaryContainer = Color(0xFF233A66),
    onPrimaryContainer = Color(0xFFD8E2FF),
    secondary = Color(0xFFB7C6E6),
    onSecondary = Color(0xFF1F2B43),
    secondaryContainer = Color(0xFF283245),
    onSecondaryContainer = Color(0xFFDCE4F7),
    tertiary = Color(0xFFE2BBF5),
    background = Color(0xFF0E0F13),
    onBackground = Color(0xFFE5E7EC),
    surface = Color(0xFF0E0F13),
    onSurface = Color(0xFFE5E7EC),
    surfaceVariant = Color(0xFF22262E),
    onSurfaceVariant = Color(0xFFA9B0BD),
    surfaceTint = Color(0xFF7EA6FF),
    outline = Color(0xFF3A404C),
    outlineVariant = Color(0xFF2A2F38),
    surfaceBright = Color(0xFF30343C),
    surfaceDim = Color(0xFF0E0F13),
    surfaceContainerLowest = Color(0xFF0A0B0E),
    surfaceContainerLow = Color(0xFF14161B),
    surfaceContainer = Color(0xFF181B21),
    surfaceContainerHigh = Color(0xFF1F2229),
    surfaceContainerHighest = Color(0xFF282C34),
)

// Warm amber accent for the kids profile.
val KidsAccent = Color(0xFFFFB84D)
val KidsOnAccent = Color(0xFF231503)

/**
 * KidsAccent serves as both primary and surfaceTint, so tinted elevated surfaces pick up the amber
 * accent. Secondary reuses the default scheme's primary blue.
 */
val KidsColors = darkColorScheme(
    primary = KidsAccent,
    onPrimary = KidsOnAccent,
    primaryContainer = Color(0xFF3B3024),
    onPrimaryContainer = Color(0xFFFFDDB0),
    secondary = Color(0xFF7EA6FF),
    onSecondary = Color(0xFF0A1B3D),
    secondaryContainer = Color(0xFF26306A),
    onSecondaryContainer = Color(0xFFDCE4FF),
    tertiary = Color(0xFFFF7A9E),
    background = Color(0xFF0A0F2A),
    onBackground = Color(0xFFF5F7FF),
    surface = Color(0xFF0A0F2A),
    onSurface = Color(0xFFF5F7FF),
    surfaceVariant = Color(0xFF1F2A5C),
    onSurfaceVariant = Color(0xFFC9D4FF),
    surfaceTint = KidsAccent,
    outline = Color(0xFF3A4680),
    outlineVariant = Color(0xFF26306A),
    surfaceBright = Color(0xFF2A3570),
    surfaceDim = Color(0xFF0A0F2A),
    surfaceContainerLowest = Color(0xFF070B20),
    surfaceContainerLow = Color(0xFF121A3C),
    surfaceContainer = Color(0xFF171F45),
    surfaceContainerHigh = Color(0xFF1C2552),
    surfaceContainerHighest = Color(0xFF222C60),
)

@Composable
fun BeamTheme(kids: Boolean = false, content: @Composable () -> Unit) {
    // Both schemes are dark, so the flag only swaps palettes and the system dark-mode setting is
    // never consulted.
    val scheme = if (kids) KidsColors else BeamColors
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Draws three soft, translucent radial glows behind the content. */
fun Modifier.kidsBubbles(): Modifier = drawBehind {
    // A circle filled with a radial gradient that fades from [color] to transparent.
    fun bubble(color: Color, cx: Float, cy: Float, r: Float) {
        val center = Offset(cx, cy)
        // The gradient shares the circle's center and radius, so the fade reaches fully
        // transparent exactly at the circle's edge and leaves no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(color, Color.Transparent),
                center = center,
                radius = r,
            ),
            radius = r,
            center = center,
        )
    }

    // Centers are fractions of the drawn size, while radii scale with the longer side so the
    // circles stay round and may extend past the bounds. For example, at 1000×2000 the first
    // bubble centers at (150, 200) with radius 900.
    val w = size.width
    val h = size.height
    bubble(Color(0x297EA6FF), w * 0.15f, h * 0.1f, max(w, h) * 0.45f)
    // Radius 0.4 makes this glow slightly smaller than the other two at 0.45.
    bubble(Color(0x1A6EE7A0), w * 0.95f, h * 0.45f, 0.4f * max(w, h))
    bubble(Color(0x21FF7A9E), 0.25f * w, 0.92f * h, max(w, h) * 0.45f)
}
