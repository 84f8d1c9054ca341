package com.example.beam.mobile.data

import java.net.URLEncoder

/**
 * Fetches and parses a show's episode list via GET /library.json?show=<key>.
 */
suspend fun loadEpisodesList(b: String, showKey: String): List<Episode> =
    Parse.episodes(BeamApi.get(b, "/library.json?show=" + URLEncoder.encode(showKey, "UTF-8"), 10_000))
