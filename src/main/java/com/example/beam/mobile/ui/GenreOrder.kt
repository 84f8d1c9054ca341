/*
 * Provides one comparator for two sorts; source must match kind, either a map from genre id to
 * title list or a Taste.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.Movie

// Kind 0 orders genre ids by how many titles each genre holds; any other kind
// orders movies by taste score. Both orders are descending.
class GenreOrder(
    private val kind: Int,
    private val source: Any,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val byGenre = source as Map<Int, *>
            // Passing b first makes larger lists sort earlier, and getValue throws for an id the
            // map lacks, so every compared id must be a key.
            compareValues(
                (byGenre.getValue((b as Number).toInt()) as List<*>).size,
                (byGenre.getValue((a as Number).toInt()) as List<*>).size,
            )
        }
        else -> {
            val taste = source as Taste
            // Swapped arguments again give the descending order: a movie with the higher taste
            // score for its genres comes first.
            compareValues(taste.score((b as Movie).genres), taste.score((a as Movie).genres))
        }
    }
}
