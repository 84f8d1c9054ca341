/*
 * Backs several small composable bodies of the app with one class, where classId picks the body and
 * target holds the object it draws: the snackbar host (0), and labels and cells of the screens
 * (13 to 20). The settings destination (12) is BeamAppDestination's settings route. Each instance
 * must be built with the classId and target type that its branch casts to, or the cast throws
 * ClassCastException.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.cast.CastDeviceItem
import com.example.beam.mobile.data.CastMember
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

// Several merged composable bodies in one class; classId selects which one draws.
class TargetContent(
    private val classId: Int,
    private val target: Any?,
) {
    @Composable
    fun Content() {
        when (classId) {
            // Shows the snackbar host for the SnackbarHostState in target.
            0 -> SnackbarHost(target as SnackbarHostState)

            // Emits the label "Hide " followed by the CastDeviceItem's name, with default styling.
            13 -> Text("Hide " + (target as CastDeviceItem).name)

            // Cast-member cell: a column padded by 10 that holds the member's name and, when
            // present, the character name.
            14 -> {
                val cast = target as CastMember
                Column(Modifier.padding(10.dp)) {
                    // The member name is set in the theme's bodyMedium style.
                    Text(
                        cast.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // An empty character string skips the second Text entirely, so no blank line is
                    // laid out.
                    if (cast.character.length > 0) {
                        Text(
                            cast.character,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Toggle label: the text reads "Mark unwatched" for a watched Episode and "Mark
            // watched" otherwise.
            15 -> Text(if ((target as Episode).watched) "Mark unwatched" else "Mark watched")

            // Hero title: HeroPick's title in bold, using the theme's headlineMedium style.
            16 -> Text(
                (target as HeroPick).title,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineMedium,
            )

            // Show title: white, semi-bold and headlineSmall; the colour is fixed rather than
            // taken from the colour scheme.
            17 -> Text(
                (target as Show).title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall,
            )

            // Emits the SortBy option's label with default styling.
            18 -> Text((target as SortBy).label)

            // Emits the WatchFilter option's label with default styling.
            19 -> Text((target as WatchFilter).label)

            // A full-width column whose content is the lambda held in target.
            else -> {
                @Suppress("UNCHECKED_CAST")
                val content = target as @Composable ColumnScope.() -> Unit
                Column(Modifier.fillMaxWidth()) { content() }
            }
        }
    }
}
