/*
 * "Your week" on the home screen: what was played in the last seven days (a bar per day), how much
 * of it was movies (a share bar), and the week's top show, which opens it. StatTile and ShareBar
 * are its parts; plural counts things in words.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** "1 episode", "3 episodes". */
fun plural(word: String, n: Int): String = if (n == 1) "1 $word" else "$n ${word}s"

/** A tappable rounded tile holding [content]. */
@Composable
fun StatTile(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        content()
    }
}

/** A bar whose first [share] (0 to 1) is in the primary colour, the rest in the tertiary. */
@Composable
fun ShareBar(share: Float) {
    val c = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(c.tertiary)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(share.coerceIn(0f, 1f)).background(c.primary))
    }
}

/** The week card of [stats]; the top show's tile hands its key to [onShow]. */
@Composable
fun DashboardWeekCard(stats: WeekStats, onShow: (String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Column(
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(scheme.surfaceContainer).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Your week", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            listOf(plural("title", stats.plays), "${stats.finished} finished", "${stats.streak}-day streak").joinToString(" · "),
            color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // One bar a day, its height that day's share of the busiest day's (a stub for none).
        val most = stats.dayCounts.maxOf { (it as Number).toInt() }.coerceAtLeast(1)
        Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (i in stats.dayCounts.indices) {
                val count = (stats.dayCounts[i] as Number).toInt()
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                    Box(
                        Modifier.fillMaxWidth().height(2.dp + 40.dp * count / most).clip(RoundedCornerShape(3.dp))
                            .background(if (count > 0) scheme.primary else scheme.surfaceVariant),
                    )
                    Text(
                        stats.dayLabels[i].toString(), Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                    )
                }
            }
        }
        ShareBar(stats.movies.toFloat() / stats.plays.coerceAtLeast(1))
        Text(
            plural("movie", stats.movies) + " · " + plural("episode", stats.episodes),
            color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
        )
        val top = stats.topShow
        StatTile(Modifier.fillMaxWidth(), onClick = if (top != null) ShowKeyAction(onShow, top, 0) else ({})) {
                // A null show renders the placeholder text instead.
                if (top != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The poster is clipped to a 2:3 rounded tile.
                        Art(top.poster, null, Modifier.size(width = 32.dp, height = 48.dp).clip(RoundedCornerShape(6.dp)))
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
                                color = scheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                } else {
                    Text(
                        "No top show yet",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant
                    )
                }
        }
    }
}
