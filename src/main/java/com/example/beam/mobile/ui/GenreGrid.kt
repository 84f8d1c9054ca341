/*
 * The home's genres: a two-row grid of tiles, one per genre the library holds, each in its own hue
 * with the poster of its best rated movie; a tile opens the Movies tab on that genre.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** "Genres" over the [tiles]; [caption] adds each genre's title count; a tap hands its id to [onOpen]. */
@Composable
fun GenreGrid(tiles: List<GenreTile>, caption: Boolean, onOpen: (Int) -> Unit) {
    val rows = if (tiles.size > 3) 2 else 1
    Column {
        RowTitle("Genres")
        LazyHorizontalGrid(
            GridCells.Fixed(rows), Modifier.height(72.dp * rows + 10.dp * (rows - 1)),
            contentPadding = RowPadding, verticalArrangement = RowSpacing, horizontalArrangement = RowSpacing,
        ) {
            items(tiles, key = { it.id }) { t ->
                Row(
                    Modifier.width(176.dp).clip(RoundedCornerShape(12.dp)).background(Color.hsv(t.hue, 0.55f, 0.45f))
                        .clickable { onOpen(t.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(t.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (caption) {
                            Text(plural("title", t.count), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Art(t.poster, null, Modifier.fillMaxHeight().aspectRatio(2f / 3f))
                }
            }
        }
    }
}
