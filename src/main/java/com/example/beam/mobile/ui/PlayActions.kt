/*
 * Turns a tap on a movie, an episode, a download or a Continue-watching item into one call to
 * play(), which picks the player. Each entry point builds parallel lists of keys and titles, in
 * queue order. It also picks a resume position in milliseconds and percent. Watched items start
 * from zero. play() then reads the stored player preference and either hands the first item to
 * ExternalPlayActivity or launches PlayerActivity with the whole queue.
 */
package com.example.beam.mobile.ui

import android.content.Context
import android.content.Intent

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import com.example.beam.mobile.player.ExternalPlayActivity
import com.example.beam.mobile.player.PlayerActivity

// The single "play this" resolver. Builds the play-queue (next episodes after
// the tapped one), resolves resume, and launches the right player (embedded
// player vs external app).
object PlayActions {

    /** Tap a remote movie (series come through with `episodes()` below). */
    fun movie(ctx: Context, m: Movie, restart: Boolean) {
        // Restart or an already watched movie sends zero for both position and percent; otherwise
        // the stored posMs and prog are used.
        play(ctx, BeamStore.base, listOf(m.key), listOf(m.title),
            if (restart || m.watched) 0 else m.posMs, if (restart || m.watched) 0 else m.prog)
    }

    /** Tap an episode of a series: queue up to 60 episodes starting from it. */
    fun episodes(ctx: Context, show: Show, list: List<Episode>, idx: Int) {
        if (idx !in list.indices) return
        // The end is clamped to the list size: with 100 episodes, idx 10 gives 60 items (10..69)
        // and idx 70 gives 30 items (70..99).
        val end = minOf(list.size, idx + 60)
        val queue = list.subList(idx, end)
        val first = queue.first()
        // Only the first episode's resume matters; a watched one starts from zero.
        val resume = !first.watched
        play(ctx, BeamStore.base,
            queue.map { it.key },
            queue.map { "${show.title} · S${it.season} E${it.number} · ${it.title}" },
            if (resume) first.posMs else 0, if (resume) first.prog else 0)
    }

    /** Play a finished download (local file), queuing the rest of its show. */
    fun downloaded(ctx: Context, d: Download, all: List<Download>) {
        // Resume from the library position when online, else from the
        // download's own position.
        val queue = if (d.isEpisode)
            // Keeps finished episodes of the same show, in season then episode order, from the
            // tapped one onward; if d is not among them, it plays alone.
            all.filter { it.isEpisode && it.showKey == d.showKey && it.state == DlState.DONE }
                .sortedWith(compareBy<Download> { it.season }.thenBy { it.number })
                .dropWhile { it.key != d.key }
                .ifEmpty { listOf(d) }
        else listOf(d)
        val rp = if (BeamStore.conn.value is Conn.Online) BeamStore.libraryResume(d.key) else null
        val ms = if (rp != null) (if (rp.watched) 0 else rp.posMs) else (if (d.watched) 0 else d.posMs)
        // The percent comes only from the library, so offline playback passes 0 even when a
        // download position is used.
        val pct = if (rp != null) (if (rp.watched) 0 else rp.prog) else 0
        play(ctx, Downloads.sourceBase(d), queue.map { it.key }, queue.map { it.playerTitle }, ms, pct)
    }

    /** Resume an item from the Continue-watching shelf. The season list comes
     *  from the cache, loaded if missing. */
    suspend fun resume(ctx: Context, item: ContinueItem) {
        val h = item.history
        item.movie?.let { movie(ctx, it, restart = false); return }
        val show = item.show
        if (show != null) {
            // The cached season list is used first; a null from loadEpisodes falls through to
            // playing the item alone.
            val eps = BeamStore.episodes.value[show.key] ?: BeamStore.loadEpisodes(show.key)
            val idx = eps?.indexOfFirst { it.key == h.key } ?: -1
            if (eps != null && idx >= 0) { episodes(ctx, show, eps, idx); return }
        }
        // No show or episode not found: play the item alone from the server's position.
        play(ctx, BeamStore.base, listOf(h.key), listOf(listOf(h.title, h.sub).filter { it.isNotEmpty() }.joinToString(" · ")),
            0, h.prog)
    }

    /** Shared launch ritual. A non-empty external-player pick overrides the
     *  embedded player per launch; empty falls back to the in-app
     *  PlayerActivity. */
    fun play(ctx: Context, base: String, keys: List<String>, titles: List<String>,
             resumeMs: Long, resumePct: Int) {
        // The preference is read on every launch, so a change applies to the next play.
        val ext = ctx.getSharedPreferences("beam_mobile", Context.MODE_PRIVATE)
            .getString("player", "") ?: ""
        if (ext.isNotEmpty()) {
            // The external player gets only the first key and title plus resumeMs; the rest of the
            // queue and the percent are not passed, and the empty-base check below does not run
            // first.
            ExternalPlayActivity.start(ctx, base, keys.getOrNull(0) ?: "", titles.getOrNull(0) ?: "", resumeMs)
            return
        }
        // With no base or no keys the embedded player is not started at all.
        if (base.isEmpty() || keys.isEmpty()) return
        // Titles must line up with keys by position, and index 0 starts at the tapped item.
        ctx.startActivity(Intent(ctx, PlayerActivity::class.java)
            .putExtra("base", base)
            .putExtra("keys", keys.toTypedArray())
            .putExtra("titles", titles.toTypedArray())
            .putExtra("index", 0)
            .putExtra("resume_ms", resumeMs)
            .putExtra("resume_pct", resumePct))
    }
}
