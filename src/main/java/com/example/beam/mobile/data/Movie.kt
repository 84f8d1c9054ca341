package com.example.beam.mobile.data

/**
 * The watch-status fields are read from w/prog/lp/pos/kids;
 * `lastPlayed` comes from `lp` and `posMs` is the last paused
 * position in ms, from `pos`.
 */
data class Movie(
    val key: String, val title: String, val year: String, val src: String, val size: Long,
    val poster: String, val video: String, val audio: String,
    val genres: List<Int>, val imdb: Double, val rt: Int,
    val watched: Boolean, val prog: Int, val lastPlayed: Long, val posMs: Long, val kids: Boolean,
    /** Backdrop image ("" if none). */
    val backdrop: String,
    /** Logo image ("" if none). */
    val logo: String,
)
