/*
 * "Who's watching?": the profile chooser that Kids Mode starts on. Each profile shows a few of its
 * posters and how many movies and shows it has, from BeamStore.chooser (saved at each library load,
 * so it shows before the TV answers, and its posters are in Coil's disk cache); a tap picks it.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Profile

/** The profile chooser; [onPick] gets the profile tapped. */
@Composable
fun ChooserScreen(onPick: (Profile) -> Unit) {
    val chooser by BeamStore.chooser.collectAsState()
    val s = chooser
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SectionTitle("Who's watching?", "Kids see only the titles marked for kids.")
        Row(Modifier.widthIn(max = 520.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ProfileCard("Grown-ups", TintHome, s?.adultPosters.orEmpty(), counts(s?.adultMovies, s?.adultShows), Modifier.weight(1f)) {
                onPick(Profile.ADULT)
            }
            ProfileCard("Kids", TintKids, s?.kidsPosters.orEmpty(), counts(s?.kidsMovies, s?.kidsShows), Modifier.weight(1f)) {
                onPick(Profile.KIDS)
            }
        }
    }
}

/** "3 movies · 1 show", or nothing before the first library load. */
private fun counts(movies: Int?, shows: Int?): String {
    if (movies == null || shows == null) return ""
    return "$movies ${if (movies == 1) "movie" else "movies"} · $shows ${if (shows == 1) "show" else "shows"}"
}

/** A profile: up to three posters side by side on the profile's colour, its name and its counts. */
@Composable
private fun ProfileCard(name: String, tint: Color, posters: List<String>, counts: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(onClick = onClick).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.3f))) {
            CollageBackdrop(posters.take(3))
        }
        Spacer(Modifier.height(10.dp))
        Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        if (counts.isNotEmpty()) {
            Text(counts, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
