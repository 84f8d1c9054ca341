/*
 * What casting decides about a file: what Prober found in it, and the plan CastManager makes from
 * that (which tracks, copied or converted, and whether the file goes as it is or as HLS).
 */
package com.example.beam.mobile.cast

import java.io.File

/** A file's tracks: its duration in µs, its first video track and all its audio tracks. */
class Probe(val file: File, val durationUs: Long, val video: Track?, val audio: List<Track>) {
    /** The file's extension in lower case, such as `mp4` or `mkv`. */
    val ext: String = file.extension.lowercase()
}

/** The tracks to cast and how: video and audio copied (PASS) or converted, or the file as it is. */
class CastPlan(
    val probe: Probe,
    val video: Track,
    val vMode: VMode,
    val audio: Track?,
    val aMode: AMode,
    val direct: Boolean,
)

/** A plan, or the reason there is none. */
sealed class PlanResult {
    class Ok(val plan: CastPlan) : PlanResult()
    class No(val why: String) : PlanResult()
}
