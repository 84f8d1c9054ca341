/*
 * Builds what the home screen shows from BeamStore's movies, shows and history: the continue and
 * next-up items, the taste that orders the hero's picks, the picks themselves, the genre tiles, the
 * week's stats, the decade shelves, and the day's movie, show and "because you watched" row.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.HistoryItem
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** The show that a history entry belongs to: an episode carries its show's title and source. */
private fun showOf(h: HistoryItem, shows: List<Show>): Show? = shows.firstOrNull { it.title == h.title && it.src == h.src }

/**
 * Continue watching: the newest history entry of each title that is still in progress, with its
 * movie or show. Entries of titles that are not in the lists are left out.
 */
internal fun continueItems(history: List<HistoryItem>, movies: List<Movie>, shows: List<Show>): List<ContinueItem> =
    // Grouped by source and title, which a show's episodes share.
    // Pair compares by value, so items with equal src and title fall into one group even
    // when their other fields differ.
    // History comes newest first, so each group keeps its first (newest) entry.
    history.groupingBy { Pair(it.src, it.title) }.reduce { _, newest, _ -> newest }.values
        .filter { !it.watched && it.prog > 0 }
        .mapNotNull { h ->
            val movie = movies.firstOrNull { it.key == h.key }
            val show = if (movie == null) showOf(h, shows) else null
            if (movie == null && show == null) null else ContinueItem(h, movie, show)
        }

/** Next up: started shows with an episode still to come, newest first, less those in Continue. */
internal fun nextUp(shows: List<Show>, cont: List<ContinueItem>): List<Show> {
    val going = cont.mapNotNull { it.show?.key }.toSet()
    return shows.filter { it.next.isNotEmpty() && it.watchedCount > 0 && it.key !in going }.sortedByDescending { it.lastPlayed }
}

/** Each title played adds 1 to each of its genres; the label names the heaviest genre. */
internal fun taste(history: List<HistoryItem>, movies: List<Movie>, shows: List<Show>, kids: Boolean): Taste {
    val weights = HashMap<Int, Int>()
    for (h in history) {
        val genres = movies.firstOrNull { it.key == h.key }?.genres ?: showOf(h, shows)?.genres ?: continue
        for (g in genres) weights[g] = (weights[g] ?: 0) + 1
    }
    val top = weights.entries.maxByOrNull { it.value }?.key
    return Taste(top?.let { Genres.name(it, kids) } ?: "", weights, 0)
}

/**
 * The hero's picks: up to two titles to continue (they resume), then up to three unseen movies by
 * taste and rating, then the best rated show not started yet.
 */
internal fun heroPicks(cont: List<ContinueItem>, movies: List<Movie>, shows: List<Show>, taste: Taste, kids: Boolean): List<HeroPick> {
    val picks = ArrayList<HeroPick>()
    for (c in cont.take(2)) {
        val h = c.history
        val m = c.movie
        val s = c.show
        picks += HeroPick("Continue watching", h.title, h.sub, m?.poster ?: s?.poster ?: h.poster, c.key, c.isShow, h.prog,
            "Resume", m?.backdrop ?: s?.backdrop ?: "", m?.logo ?: s?.logo ?: "", c)
    }
    val label = if (taste.label.isEmpty()) "Picked for you" else "Because you like " + taste.label
    for (m in movies.filter { !it.watched && it.prog == 0 }.sortedWith(PicksThenByImdb(GenreOrder(1, taste), kids)).take(3)) {
        val genres = m.genres.mapNotNull { Genres.name(it, kids) }.take(2).joinToString(", ")
        val subtitle = listOf(m.year, genres).filter { it.isNotEmpty() }.joinToString(" · ")
        // Only a pick that has the taste's genre is said to be because of it.
        val because = m.genres.any { Genres.name(it, kids) == taste.label }
        picks += HeroPick(if (because) label else "Picked for you", m.title, subtitle, m.poster, m.key, false, 0, null, m.backdrop, m.logo, null)
    }
    shows.filter { it.watchedCount == 0 && !it.inProgress }.sortedWith(PicksByImdb(0, kids)).firstOrNull()?.let { s ->
        picks += HeroPick("New to you", s.title, plural("episode", s.episodeCount), s.poster, s.key, true, 0, null, s.backdrop, s.logo, null)
    }
    return picks
}

/** One tile per genre the movies have (of those the kids setting allows), the fullest first. */
internal fun genreTiles(movies: List<Movie>, kids: Boolean): List<GenreTile> {
    val byGenre = HashMap<Int, List<Movie>>()
    for (m in movies) for (g in m.genres) if (Genres.name(g, kids) != null) byGenre[g] = byGenre[g].orEmpty() + m
    return byGenre.keys.sortedWith(GenreOrder(0, byGenre)).mapIndexed { i, id ->
        val list = byGenre.getValue(id)
        // Hues step by the golden angle, so neighbouring tiles never share a colour.
        GenreTile(id, Genres.name(id, kids), list.size, list.maxBy { it.imdb }.poster, i * 137.5f % 360f)
    }
}

/** The week: the last seven local days, today last. Null when nothing was played in them. */
internal fun weekStats(history: List<HistoryItem>, movies: List<Movie>, shows: List<Show>, clock: HomeClock): WeekStats? {
    val today = clock.dayOf(clock.now)
    val week = history.filter { it.lastPlayed > 0 && today - clock.dayOf(it.lastPlayed) in 0..6 }
    if (week.isEmpty()) return null
    val perDay = HistoryByDay(ArrayList(week), clock).eachCount()
    val days = (today - 6..today).toList()
    val counts = ArrayList(days.map { perDay[it] ?: 0 })
    val labels = ArrayList(days.map { LocalDate.ofEpochDay(it).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()) })
    val movieCount = week.count { h -> movies.any { it.key == h.key } }
    // The streak runs back from today over days with something played.
    val streak = counts.reversed().takeWhile { it > 0 }.size
    val top = week.filter { h -> movies.none { it.key == h.key } }.groupingBy { Pair(it.src, it.title) }.eachCount()
        .maxByOrNull { it.value }
    val topShow = top?.let { (k, _) -> shows.firstOrNull { it.src == k.first && it.title == k.second } }
    return WeekStats(counts, labels, week.size, movieCount, week.size - movieCount, week.count { it.watched }, streak,
        topShow, top?.takeIf { topShow != null }?.value ?: 0)
}

/** One shelf per decade the movies come from, oldest first, with its share of the dated movies. */
internal fun decadeShelves(movies: List<Movie>): List<DecadeShelf> {
    val decades = movies.mapNotNull { it.year.take(4).toIntOrNull() }.map { it / 10 * 10 }
    return decades.groupingBy { it }.eachCount().toSortedMap().map { (decade, count) ->
        DecadeShelf(count.toFloat() / decades.size, decade, count)
    }
}

/** The one of [pool] for local day [day]: the same all day, the next one tomorrow. */
internal fun <T> ofTheDay(pool: List<T>, day: Long): T? = if (pool.isEmpty()) null else pool[(day % pool.size).toInt()]

/** The newest finished movie in history, and the unseen movies that share a genre with it. */
internal fun because(history: List<HistoryItem>, movies: List<Movie>): Pair<Movie, List<Movie>>? {
    val seed = history.firstNotNullOfOrNull { h -> if (h.watched) movies.firstOrNull { it.key == h.key } else null } ?: return null
    val like = movies.filter { it.key != seed.key && !it.watched && it.genres.any { g -> g in seed.genres } }
        .sortedByDescending { m -> m.genres.count { it in seed.genres } }
    return if (like.isEmpty()) null else seed to like
}
