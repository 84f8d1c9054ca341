/*
 * Holds one show as an immutable record of text fields, numeric counts and sizes, flags, a genre
 * list and a last-played timestamp.
 */
package com.example.beam.mobile.data

/**
 * Being a data class, two instances with identical field values compare equal, and copy() builds
 * variants with chosen fields replaced.
 */
data class Show(
    val key: String,
    val title: String,
    val year: String,
    val src: String,
    val episodeCount: Int,
    val size: Long,
    val poster: String,
    val video: String,
    val audio: String,
    val genres: List<Int>,
    val next: String,
    val imdb: Double,
    val rt: Int,
    val watchedCount: Int,
    val inProgress: Boolean,
    val lastPlayed: Long,
    val kids: Boolean,
    val backdrop: String,
    val logo: String
)
