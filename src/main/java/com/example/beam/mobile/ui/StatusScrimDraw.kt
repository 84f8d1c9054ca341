/*
 * Draws the content first, then paints a translucent band of the given color over the top
 * status-bar inset. The band grows more opaque as the list's first item scrolls up behind the
 * status bar and is fully shown once that item has left the list.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.min

class StatusScrimDraw(
    private val insets: WindowInsets,
    private val listState: LazyListState,
    private val color: Color,
) : (ContentDrawScope) -> Unit {

    override operator fun invoke(contentDrawScope: ContentDrawScope) {
        with(contentDrawScope) {
            drawContent()
            val statusPx = insets.getTop(this).toFloat()
            // A zero or negative top inset means no band is drawn, but the content has already
            // been drawn.
            if (statusPx <= 0f) return@with
            val revealPx = 96.dp.toPx()

            val progress: Float = when {
                // Hero row already scrolled out of the list: full scrim.
                listState.firstVisibleItemIndex > 0 -> 1f

                else -> {
                    val hero = listState.layoutInfo.visibleItemsInfo.firstOrNull()
                    if (hero == null) 0f
                    else {
                        // This is the part of the first item still visible. For example, with
                        // statusPx 72, an item size of 900, an offset of 600 and density 3,
                        // heroTop is 300 and scrolledBehind is 228. range is min(288, 828) = 288,
                        // so progress is 1 - 228/288 ≈ 0.21 and alpha ≈ 0.18.
                        val heroTop = hero.size - listState.firstVisibleItemScrollOffset
                        val scrolledBehind = heroTop - statusPx
                        val range = min(revealPx, hero.size - statusPx)
                        when {
                            // If the item is no taller than the status bar, there is no fade
                            // range, so the band is either off or fully on.
                            range <= 0f -> if (scrolledBehind <= 0f) 1f else 0f
                            else -> (1f - scrolledBehind / range).coerceIn(0f, 1f)
                        }
                    }
                }
            }

            // A progress of 0 skips the draw entirely. Otherwise alpha peaks at 0.85 when progress
            // is 1.
            if (progress > 0f) {
                drawRect(
                    color = color,
                    size = Size(size.width, statusPx),
                    alpha = 0.85f * progress
                )
            }
        }
    }
}
