/*
 * Composable pass-throughs that hand the greeting data and its callbacks to Greeting, and the
 * greetings themselves: the part of day with the date, the week and two shortcuts, or for kids a
 * big "Surprise me!" button; the kids header; and the shortcuts' random picks.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

@Composable
fun GreetingContent(
    part: PartOfDay,
    date: String,
    week: WeekStats?,
    onSurprise: () -> Unit,
    onNewShow: () -> Unit,
) {
    Greeting(part, date, week, onSurprise, onNewShow)
}

/**
 * "Good evening", the date and how much was played this week, then the shortcuts that are given:
 * [onCheck] opens a movie, [onDrain] starts a show not started yet.
 */
@Composable
fun Greeting(part: PartOfDay, date: String, week: WeekStats?, onCheck: (() -> Unit)?, onDrain: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(part.greeting, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        val line = if (week == null) date else date + " · " + plural("title", week.plays) + " played this week"
        Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        if (onCheck != null || onDrain != null) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (onCheck != null) {
                    AssistChip(onCheck, { Text("Your ${part.noun} movie") }, leadingIcon = { Icon(BeamIcons.Movie, null) })
                }
                if (onDrain != null) {
                    AssistChip(onDrain, { Text("Start a new show") }, leadingIcon = { Icon(BeamIcons.Tv, null) })
                }
            }
        }
    }
}

/** The kids' greeting: the part of day and a big button that opens a random title. */
@Composable
fun KidsGreeting(part: PartOfDay, onGreet: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(part.greeting + "!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Button(
            onGreet, Modifier.padding(top = 12.dp), contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp),
            content = HomeScreenLabels.surpriseMe,
        )
    }
}

/** The kids' home header when there are no picks: the app's name over the kids' bubbles. */
@Composable
fun KidsHeader(modifier: Modifier) {
    Box(modifier.fillMaxWidth().height(96.dp).kidsBubbles(), contentAlignment = Alignment.BottomStart) {
        Text(
            "Beam Kids", color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold,
        )
    }
}

/** Opens a random unseen movie, or any movie when all are seen. */
fun checkCallback(unseenMovies: List<Movie>, movies: List<Movie>, onMovie: (String) -> Unit): () -> Unit = {
    unseenMovies.ifEmpty { movies }.randomOrNull()?.let { onMovie(it.key) }
}

/** Opens a random show not started yet. */
fun drainCallback(unstartedShows: List<Show>, onShow: (String) -> Unit): () -> Unit = {
    unstartedShows.randomOrNull()?.let { onShow(it.key) }
}
