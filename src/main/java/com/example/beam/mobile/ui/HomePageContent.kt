/*
 * Fills a ColumnScope with two rows and a divider between them. Both values are read from Compose
 * State objects, so the rows recompose whenever either one changes.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.TvStatus

// Kind 0 renders the Home section switches; any other kind renders the connection
// requirements, where `genres` holds the connection and `decades` the TV status.
class HomePageContent(
    private val kind: Int,
    private val genres: State<*>,
    private val decades: State<*>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        when (kind) {
            0 -> {
                // Both states must hold a Boolean for kind 0, because any other value fails the
                // cast.
                val ctx = LocalContext.current
                PlainSwitch("Show Genres", "The Genres section on Home.", genres.value as Boolean, true) { saveSwitch(ctx, "home_genres", BeamStore.homeGenres, it) }
                RowDivider(16.dp)
                PlainSwitch("Show Through the decades", "The Through the decades section on Home.", decades.value as Boolean, true) { saveSwitch(ctx, "home_decades", BeamStore.homeDecades, it) }
            }
            else -> {
                // Turns the connection into three states: Online gives true, WebOff gives false,
                // and any other value gives null.
                Requirement("Web Dashboard", "Library, remote and watched sync.", if (genres.value is Conn.Online) true else if (genres.value is Conn.WebOff) false else null)
                RowDivider(16.dp)
                // A null status passes null to Requirement instead of reading dlnaEnabled.
                val status: TvStatus? = decades.value as TvStatus?
                Requirement("Media Server for Kodi (UPnP)", "Plays and downloads Mega and seedbox titles here and lets “Find TV” work. Local-drive titles need it only while Beam Link sharing is off.", if (status != null) status.dlnaEnabled else null)
            }
        }
    }
}
