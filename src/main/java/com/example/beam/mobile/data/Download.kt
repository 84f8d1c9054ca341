/*
 * A download record whose computed properties derive display values from its fields. percent is
 * done over size as 0–100, for example 512 of 1024 gives 50. playPercent reads 0 once watched or
 * without a duration.
 */
package com.example.beam.mobile.data

/**
 * Display/storage model of a download, with its file progress and playback state.
 */
data class Download(
    val key: String,
    val base: String,
    val isEpisode: Boolean,
    val title: String,
    val year: String,
    val showKey: String,
    val season: Int,
    val number: Int,
    val episodeTitle: String,
    val poster: String,
    val art: String,
    val kids: Boolean,
    val libSize: Long,
    val size: Long,
    val done: Long,
    val state: DlState,
    val note: String,
    val path: String,
    val addedAt: Long,
    val posMs: Long,
    val durMs: Long,
    val watched: Boolean,
    val playedAt: Long,
    val pending: Boolean,
) {
    /** 0–100 of the file downloaded. */
    val percent: Int get() = if (size > 0) ((done * 100) / size).toInt().coerceIn(0, 100) else 0

    /** 0–100 of playback progress. */
    val playPercent: Int get() = if (watched || durMs <= 0) 0 else ((posMs * 100) / durMs).toInt().coerceIn(0, 100)

    /** Title for the player (episodes add season, number and episode title). */
    val playerTitle: String
        get() = if (isEpisode) {
            // For season 2, episode 5 this gives "S2 E5".
            val ep = "S$season E$number"
            // For example, "Show · S2 E5 · Pilot", or "Show · S2 E5" when the episode title is
            // empty.
            if (episodeTitle.isEmpty()) "$title · $ep" else "$title · $ep · $episodeTitle"
        } else title
}
