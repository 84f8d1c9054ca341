/*
 * Filters shelves per profile: with hideKids off, everything shows; otherwise KIDS sees only kids
 * items and every other profile only non-kids ones.
 */
package com.example.beam.mobile.data

// The profile's view of a shelf: when split, each profile sees only its own
// side of the kids mark.
internal fun viewShows(all: List<Show>, hideKids: Boolean, profile: Profile) =
    if (!hideKids) all else all.filter { it.kids == (profile == Profile.KIDS) }

internal fun viewMovies(all: List<Movie>, hideKids: Boolean, profile: Profile) =
    if (!hideKids) all else all.filter { it.kids == (profile == Profile.KIDS) }
