/*
 * Builds the dashboard greeting item, choosing between a kids greeting and the regular greeting
 * based on the kids flag. The item's callbacks are memoized with remember, keyed on the lists and
 * handlers they read. Recomposition therefore hands the greeting the same lambda until one of
 * those inputs changes.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

/**
 * The time-of-day greeting row at the top of the dashboard. Kids get a
 * greeting that opens a random title; everyone else gets the regular
 * greeting with optional movie and show shortcuts.
 */
@Composable
fun LazyItemScope.DashboardGreetingItem(
    kids: Boolean,
    part: PartOfDay,
    unseenMovies: List<Movie>,
    unstartedShows: List<Show>,
    movies: List<Movie>,
    shows: List<Show>,
    onShow: (String) -> Unit,
    onMovie: (String) -> Unit,
    date: String,
    week: WeekStats?,
) {
    if (kids) {
        // Each key is paired with a flag (true for a show, false for a movie), so a single random
        // pick can route to onShow or onMovie. For example, two unstarted shows and one unseen
        // movie give a pool of three.
        val onGreet: () -> Unit = remember(unseenMovies, unstartedShows, movies, shows, onShow, onMovie) {
            {
                // Prefer untouched titles; fall back to the whole library.
                val pool = unstartedShows.map { it.key to true } +
                            unseenMovies.map { it.key to false }
                // If both untouched lists are empty, the pick falls back to the whole library. If
                // that is empty too, randomOrNull yields null and nothing opens.
                val fallback = shows.map { it.key to true } +
                                movies.map { it.key to false }
                (pool.ifEmpty { fallback }).randomOrNull()?.let { (k, isShow) ->
                    if (isShow) onShow(k) else onMovie(k)
                }
            }
        }
        KidsGreeting(part, onGreet)
    } else {
        // With no movies, or no unstarted shows, the shortcut is null, so Greeting can leave it
        // out.
        val onCheck = if (movies.isEmpty()) null else remember(unseenMovies, movies, onMovie) {
            checkCallback(unseenMovies, movies, onMovie)
        }
        val onDrain = if (unstartedShows.isEmpty()) null else remember(unstartedShows, onShow) {
            drainCallback(unstartedShows, onShow)
        }

        Greeting(part, date, week, onCheck, onDrain)
    }
}
