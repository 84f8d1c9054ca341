/*
 * Compares two shows or two movies by their imdb value, so a list can be sorted with the
 * best-rated picks on top.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

// Highest IMDb rating first: kind 0 compares shows, any other kind movies.
class PicksByImdb(
    private val kind: Int,
    private val kids: Boolean,
) : Comparator<Any> {
    /**
     * With kids set every rating reads as 0.0, so all pairs tie and a stable sort keeps the
     * incoming order.
     */
    override fun compare(a: Any, b: Any): Int = when (kind) {
        0 -> {
            val second = b as Show
            val first = a as Show
            // Comparing b before a reverses the natural order, and compareValues counts null as
            // smallest, so unrated titles fall to the end.
            compareValues(imdbOf(second.imdb), imdbOf(first.imdb))
        }
        else -> {
            val second = b as Movie
            val first = a as Movie
            compareValues(imdbOf(second.imdb), imdbOf(first.imdb))
        }
    }

    // Kids picks don't rank by rating at all.
    private fun imdbOf(imdb: Double?): Double? = if (kids) 0.0 else imdb
}
