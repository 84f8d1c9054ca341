/*
 * Hosts the chooser destination and the card used in the cast row. ChooserRoute hands
 * ChooserScreen the profile-pick action, while CastCard draws one member, picked by position, as a
 * fixed-width card.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.beam.mobile.data.CastMember

/** The "chooser" destination: the profile picker. */
@Composable
internal fun ChooserRoute(nav: NavHostController) {
    // remember keyed on nav keeps the same action instance across recompositions and replaces it
    // only when a different controller arrives.
    val onPick = remember(nav) { BeamAppNavAction(nav, 0) }
    ChooserScreen(onPick)
}

/** One card of the cast row, for the member at [index]. */
@Composable
internal fun CastCard(cast: List<CastMember>, index: Int) {
    // Any index outside 0 until cast.size throws IndexOutOfBoundsException.
    val c = cast[index]
    Surface(
        modifier = Modifier.width(140.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column {
            // The name is kept to one line and cut with an ellipsis, so long names do not change
            // the card's height.
            Text(
                c.name,
                fontSize = 12.4.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val character = c.character
            // The character line is omitted for null or blank values, so a character of "  "
            // leaves the card showing only the name.
            if (!character.isNullOrBlank()) {
                Text(
                    character,
                    fontSize = 11.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
