/*
 * Bundles several unrelated Compose bodies, chosen by classId, behind three untyped slots (onOpen,
 * ui, extra) that each branch casts to the types it needs. measure computes the column slots for
 * an adaptive LazyVerticalGrid from padding, spacing and minimum cell width. Content renders one
 * of several views: the now-playing remote bar, a scrolling dropdown column, a box with an outline
 * cutout or common composition locals. (The top-show summary stands in the week card,
 * DashboardWeekCard.) Each branch depends on its caller
 * filling the three slots with the exact types it casts to; a mismatch throws ClassCastException
 * when that branch runs.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuVerticalPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ProvideCommonCompositionLocals
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridSlots
import androidx.compose.material3.ColorScheme


/**
 * The meaning of onOpen, ui and extra depends on classId and on which member is called; none of
 * them is typed here.
 */
class RemoteBarContent(
    private val onOpen: Any?,
    private val ui: Any?,
    private val extra: Any?,
    private val classId: Int,
) {
    /**
     * Needs onOpen as PaddingValues, ui as GridCells.Adaptive and extra as Arrangement.Horizontal;
     * classId is not read here.
     */
    fun measure(density: Density, constraints: Constraints): LazyGridSlots {
        val outerConstraints = constraints

        // An unbounded width would make the slot-count division meaningless, so only a finite
        // maxWidth is accepted.
        if (!(outerConstraints.maxWidth != Constraints.Infinity)) {
            throw IllegalArgumentException("LazyVerticalGrid's width should be bound by parent.")
        }

        val padding = onOpen as PaddingValues
        // Only left-to-right padding is used, so start and end are summed as if the layout
        // direction were always Ltr.
        val padding1 = padding.calculateStartPadding(LayoutDirection.Ltr) + padding.calculateEndPadding(LayoutDirection.Ltr)
        // The width left for cells is the constraint width minus the horizontal padding, converted
        // to pixels.
        val maxMainAxis = outerConstraints.maxWidth - with(density) { padding1.roundToPx() }

        var mainAxisSpacing = 0

        val gridState = ui as GridCells
        val horizontalArrangement = extra as Arrangement.Horizontal
        // minSize below holds this spacing in pixels, not a cell size.
        mainAxisSpacing = with(density) { horizontalArrangement.spacing.roundToPx() }

        val maxSize = maxMainAxis
        val minSize = mainAxisSpacing
        // The cast makes this branch valid only for GridCells.Adaptive; any other GridCells type
        // throws here.
        val minFullSize = with(density) { (gridState as GridCells.Adaptive).minSize.roundToPx() }

        val maxCrossAxis = maxSize
        val minCrossAxis = minSize
        val minFullCrossAxis = minFullSize
        // Counts how many minimum-width cells fit when each cell after the first also needs one
        // spacing. Example: width 1018 px, spacing 16 px, minimum cell 200 px gives (1018 + 16) /
        // (200 + 16) = 4 slots. The floor of 1 keeps at least one column on narrow screens.
        val slotCount = maxOf((maxCrossAxis + minCrossAxis) / (minFullCrossAxis + minCrossAxis), 1)

        // Takes the spacing out once per gap, then shares the rest evenly. In the example, 1018 -
        // 3 * 16 = 970, which gives 242 px per slot with 2 px left over.
        val sizeWithoutSpacing = maxCrossAxis - (slotCount - 1) * minCrossAxis
        val slotSize = sizeWithoutSpacing / slotCount
        val remainingPixels = sizeWithoutSpacing % slotCount

        // The first remainingPixels slots each get one extra pixel, so the sizes add up exactly:
        // [243, 243, 242, 242].
        val crossAxisSizes = List(slotCount) { slotSize + if (it < remainingPixels) 1 else 0 }.toIntArray()
        val crossAxisPositions = IntArray(crossAxisSizes.size)

        with(horizontalArrangement) {
            // The arrangement writes the start of each slot into crossAxisPositions, using the
            // full width without padding and Ltr direction.
            density.arrange(maxMainAxis, crossAxisSizes, LayoutDirection.Ltr, crossAxisPositions)
        }

        return LazyGridSlots(crossAxisSizes, crossAxisPositions)
    }

    @Composable
    fun Content() {
        when (classId) {
            0 -> {
                val u = ui as RemoteUi
                val scheme = extra as ColorScheme
                // The whole bar, not just its text, is the click target for onOpen.
                Column(Modifier.clickable(onClick = onOpen as () -> Unit)) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(u.icon, null, Modifier.size(22.dp), tint = scheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                u.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Text(
                                u.status,
                                style = MaterialTheme.typography.bodySmall,
                                color = scheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // A null playing means the state is not known yet, so a spinner replaces
                        // the play/pause button. RemoteBarAction(u, 0) is remembered per RemoteUi,
                        // so the click lambda stays the same across recompositions.
                        if (u.playing != null) {
                            IconButton(onClick = remember(u) { RemoteBarAction(u, 0) }) { PlayPauseIcon(u, 0)() }
                        } else {
                            CircularProgressIndicator(Modifier.padding(13.dp).size(22.dp), strokeWidth = 2.dp)
                        }
                    }
                    // durMs > 0 keeps the percentage division from dividing by zero. Example:
                    // posMs 45_000 and durMs 180_000 give 4_500_000 / 180_000 = 25 percent.
                    if (u.playing != null && u.durMs > 0)
                        ProgressStrip(((u.posMs * 100) / u.durMs).toInt(), Modifier.fillMaxWidth())
                }
            }
            2 -> {
                val modifier = onOpen as Modifier
                val scrollState = ui as ScrollState
                val content = extra as (@Composable ColumnScope.() -> Unit)
                // Standard dropdown vertical padding, a width set by the widest child, and
                // scrolling driven by the caller's ScrollState.
                Column(
                    modifier.padding(vertical = DropdownMenuVerticalPadding).width(IntrinsicSize.Max).verticalScroll(scrollState),
                    content = content
                )
            }
            3 -> {
                // Reads the MutableState here, so a change to the measured size recomposes this
                // box and redraws the cutout.
                val boxSize = (onOpen as MutableState<Size>).value.packedValue
                val paddingValues = ui as PaddingValues
                val content = extra as (@Composable () -> Unit)
                // propagateMinConstraints passes the box's minimum size to its single child.
                Box(
                    Modifier.layoutId("Container").drawWithContent(outlineCutout(boxSize, paddingValues)),
                    propagateMinConstraints = true,
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
            4 -> {
                // Only forwards the view, the URI handler and the content to
                // ProvideCommonCompositionLocals.
                ProvideCommonCompositionLocals(
                    onOpen as AndroidComposeView,
                    ui as AndroidUriHandler,
                    extra as (@Composable () -> Unit)
                )
            }
        }
    }
}
