/*
 * Chains a movie rating comparison after a GenreOrder, so titles with equal taste scores still
 * come out in a fixed order.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.Movie

// Falls back to the highest IMDb rating when the base order ties.
class PicksThenByImdb(
    private val base: GenreOrder,
    private val kids: Boolean,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // This is reached only on a tie, so base must be ordering movies here.
            val second = b as Movie
            val first = a as Movie
            // Higher ratings come first; with kids both sides are 0.0 and the tie stands.
            result = compareValues(
                if (kids) 0.0 else second.imdb,
                if (kids) 0.0 else first.imdb,
            )
        }
        return result
    }
}
