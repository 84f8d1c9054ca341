package com.example.beam.mobile.data

/** A TV episode of a show. */
data class Episode(
    val key: String, val season: Int, val number: Int, val title: String, val size: Long,
    val air: String, val watched: Boolean, val prog: Int, val posMs: Long,
)
