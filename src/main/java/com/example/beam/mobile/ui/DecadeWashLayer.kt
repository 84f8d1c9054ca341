/*
 * The decade wash (kind 0) as one function type, with items holding its hues. Kind 0 builds its
 * brushes once in a
 * CacheDrawScope and returns the draw block, so they are reused across draws until the cache is
 * rebuilt; glow packs each brush with its
 * centre and radius for the draw loop.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Kind 0 paints the decade wash: a diagonal base gradient, three soft glows
 * tinted from [items] as hues, and a darkening toward the bottom. Other kinds draw nothing.
 */
class DecadeWashLayer(
    private val kind: Int,
    private val items: List<*>,
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                // Kind 0 needs at least three numbers in items, each a hue Color.hsv accepts, from
                // 0 to 360.
                val scope = o as CacheDrawScope
                val width = scope.size.width
                val height = scope.size.height
                val base = Brush.linearGradient(
                    listOf(Color.hsv(hue(0), 0.55f, 0.55f), Color.hsv(hue(2), 0.6f, 0.22f)),
                    start = Offset.Zero,
                    end = Offset(width, height),
                )
                // Centres and radii scale with the canvas: on a 1000 by 2000 area the first glow
                // sits at (120, 200) with radius 750.
                val glows = listOf(
                    glow(hue(0), 0.65f, 0.9f, 0.85f, width * 0.12f, height * 0.1f, width * 0.75f),
                    glow(hue(1), 0.6f, 0.75f, 0.75f, width * 0.95f, height * 0.45f, 0.65f * width),
                    glow(hue(2), 0.55f, 0.6f, 0.6f, width * 0.15f, height * 0.95f, width * 0.6f),
                )
                // The top 45 percent stays clear, then the shade darkens linearly to 35 percent
                // black at the bottom edge.
                val shade = Brush.verticalGradient(
                    0.45f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.35f),
                )
                // Base, glows and shade are painted before drawContent, so the wash stays behind
                // the composable's own content.
                return scope.onDrawWithContent {
                    drawRect(base)
                    for ((brush, center, radius) in glows) {
                        drawCircle(brush, radius, center)
                    }
                    drawRect(shade)
                    drawContent()
                }
            }
            else -> return Unit
        }
    }

    /**
     * Throws if the element at that index is not a Number.
     */
    private fun hue(index: Int): Float = (items[index] as Number).toFloat()
}

// A radial glow fading from the given colour to transparent.
private fun glow(
    hue: Float,
    saturation: Float,
    value: Float,
    alpha: Float,
    x: Float,
    y: Float,
    radius: Float,
): Triple<Brush, Offset, Float> {
    val brush = Brush.radialGradient(
        listOf(Color.hsv(hue, saturation, value).copy(alpha = alpha), Color.Transparent),
        center = Offset(x, y),
        radius = radius,
    )
    // Returning the centre and radius lets drawCircle cover exactly the gradient's extent, beyond
    // which it is transparent.
    return Triple(brush, Offset(x, y), radius)
}
