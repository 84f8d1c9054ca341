/*
 * What is left of several Compose bodies bundled behind three untyped slots (onOpen, ui, extra):
 * the week card's top-show summary (classId 5; the home step moves it into the week card). The
 * remote bar's body stands in RemoteBar (Remote.kt). Each branch depends on its caller
 * filling the three slots with the exact types it casts to; a mismatch throws ClassCastException
 * when that branch runs.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ColorScheme

import com.example.beam.mobile.data.Show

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
     * Top-show form: show goes into onOpen, stats into ui and scheme into extra, and classId 5
     * lands in Content's else branch.
     */
    constructor(show: Show?, scheme: ColorScheme, stats: WeekStats) : this(show, stats, scheme, 5)

    @Composable
    fun Content() {
        // classId 1 has no branch of its own and falls through to the top-show branch.
        when (classId) {
            else -> {
                // A null show renders the placeholder text instead.
                val top = onOpen as Show?
                if (top != null) {
                    val stats = ui as WeekStats

                    val scheme2 = extra as ColorScheme
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val poster = top.poster
                        // The poster is clipped to a 2:3 rounded tile.
                        Art(poster, null, Modifier.size(width = 32.dp, height = 48.dp).clip(RoundedCornerShape(6.dp)))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                top.title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            Text(
                                "top show · ${plural("episode", stats.topShowPlays)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = scheme2.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                } else {
                    Text(
                        "No top show yet",
                        style = MaterialTheme.typography.bodySmall,
                        color = (extra as ColorScheme).onSurfaceVariant
                    )
                }
            }
        }
    }
}
