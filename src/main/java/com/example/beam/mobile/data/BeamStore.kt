/*
 * Sends JSON control commands to a TV through BeamApi, each on its own coroutine in a shared
 * background scope, and turns the outcome into a user message, a pending flag in Downloads or a
 * forced refresh. Failures are caught with runCatching rather than thrown to callers. Kick
 * channels and shared flows carry one-shot signals to their collectors, and an init collector
 * reacts to changes in the downloaded keys.
 *
 * Keeps one process-wide copy of a TV-hosted media library in StateFlows, pulls it over HTTP from
 * the host in `base` and sends user actions such as play, watched, progress and transport back to
 * that host. refresh starts refresh(b, quiet) (BeamStoreRefresh.kt), which replaces movies, shows
 * and history and sets conn.
 * loadEpisodes and loadDetail fill per-key maps on demand, and refreshStatus tracks what the TV is
 * playing from repeated polls. Every network call captures `base` first and discards its answer if
 * `base` has changed by the time it returns, so a late reply from an old host never overwrites the
 * new host's state. showSaved swaps in a library built from finished downloads and Snapshots, and
 * the view flows filter whatever list is current by kids mode and profile.
 */
package com.example.beam.mobile.data

import android.content.Context
import android.os.SystemClock
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Process-wide library state: the one connection, the one refresh, the one chooser,
 * shared by every screen.
 *
 * The app's data-fetching boundary. All networking happens on a long-lived
 * background scope; network failures are values, never exceptions.
 */
object BeamStore {

    /**
     * Used by saveChooser; while it is null the chooser value still updates, but nothing is passed
     * to setChooser and no posters are prefetched.
     */
    var app: Context? = null

    // — Supervised scope: a failed child must not cancel the others —
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val remoteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** HTTP base of the connected TV, "" when there is none. */
    @Volatile var base: String = ""

    /**
     * NoHost when `base` is empty at refresh, Online after a parsed pull, Offline after a failed
     * one.
     */
    val conn = MutableStateFlow<Conn>(Conn.NoHost)
    val movies = MutableStateFlow<List<Movie>>(emptyList())
    val shows = MutableStateFlow<List<Show>>(emptyList())
    val history = MutableStateFlow<List<HistoryItem>>(emptyList())
    /** "showKey" → its episodes, loaded per show by loadEpisodes. */
    val episodes = MutableStateFlow<Map<String, List<Episode>>>(emptyMap())
    /** Per-title detail (key → detail), fetched lazily by loadDetail. */
    val details = MutableStateFlow<Map<String, Detail>>(emptyMap())
    /** Last TV status from refreshStatus. */
    val status = MutableStateFlow<TvStatus?>(null)
    /**
     * Set and cleared around each pull that isn't quiet (see refresh).
     */
    val refreshing = MutableStateFlow(false)

    /** Resume point of a library item. */
    data class Resume(val prog: Int, val posMs: Long, val watched: Boolean)
    /**
     * Written only through saveChooser, which skips a snapshot equal to the current one.
     */
    val chooser = MutableStateFlow<ChooserSnapshot?>(null)
    val kidsEnabled = MutableStateFlow(false)
    val profile = MutableStateFlow(Profile.ADULT)
    val homeGenres = MutableStateFlow(true)
    val homeDecades = MutableStateFlow(true)
    /** Saved hero-frame positions, by the key of their `frame:` preference. */
    val heroFrames = MutableStateFlow<Map<String, Float>>(emptyMap())

    /**
     * Recomputed whenever the list, the kids flag or the profile changes; Eagerly keeps the value
     * current even with no collector, starting from an empty list.
     */
    val viewMovies = combine(movies, kidsEnabled, profile) { list, kids, profile -> viewMovies(list, kids, profile) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val viewShows = combine(shows, kidsEnabled, profile) { list, kids, profile -> viewShows(list, kids, profile) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * User-facing error text; a message sent with no collector is lost.
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends or fails, and an unread message
     * is replaced by the newest one.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** True while the library shows only saved downloads (see showSaved). */
    val offline = MutableStateFlow(false)

    /** What the TV is playing, per the latest polls. */
    val tvPlaying = MutableStateFlow<NowPlaying?>(null)

    /** Item being launched on the TV; cleared once it plays or after 25 s. */
    val tvStarting = MutableStateFlow<String?>(null)

    // ── one-shot signals ──
    val remoteKick = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Conflated, so several sends before a receive collapse into one pending signal.
     */
    val textKick = Channel<Unit>(Channel.CONFLATED)
    val keysKick = Channel<Unit>(Channel.CONFLATED)
    val slideshowKick = Channel<Unit>(Channel.CONFLATED)

    /** Whether the app is resumed (WatchLifecycle). */
    val appResumed = MutableStateFlow(false)

    /** Routes the app is asked to open, in order. */
    val navigation = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * elapsedRealtime of the last refresh that was started, used for the 3 s throttle.
     */
    private var lastRefresh = 0L
    internal var refreshJob: Job? = null

    init {
        // While offline, re-show the saved list whenever the downloaded items change.
        remoteScope.launch {
            // Mapping to keys and then distinctUntilChanged skips emissions where the list of keys
            // is unchanged.
            Downloads.items.map { items -> items.map { it.key } }.distinctUntilChanged().collect {
                if (offline.value) showSaved()
            }
        }
    }

    /** Stores a new chooser snapshot and, in kids mode, prefetches its posters. */
    internal fun saveChooser(base: String, snapshot: ChooserSnapshot) {
        // Skipping an equal snapshot keeps repeated refreshes from rewriting the saved chooser and
        // prefetching the same posters again.
        if (snapshot == chooser.value) return
        chooser.value = snapshot
        val context = app ?: return
        setChooser(context, snapshot)
        if (kidsEnabled.value) {
            // distinct() fetches a poster that appears in both the kids and adult lists only once.
            prefetchArt(context, base, (snapshot.kidsPosters + snapshot.adultPosters).distinct())
        }
    }

    private fun prefetchArt(context: Context, base: String, posters: List<String>) {
        scope.launch(Dispatchers.IO) {
            // A failed prefetch is swallowed, and the SupervisorJob keeps it from cancelling other
            // work in the scope.
            runCatching { com.example.beam.mobile.data.prefetchArt(context, base, posters) }
        }
    }

    /** Marks the given items watched or unwatched across movies, episodes and history. */
    private fun applyWatched(keys: Set<String>, watched: Boolean) {
        if (keys.isEmpty()) return
        movies.update { list ->
            list.map { m ->
                if (m.key in keys)
                    // Progress and position are reset both when marking watched and when marking
                    // unwatched, so either way clears the resume point.
                    m.copy(watched = watched, prog = 0, posMs = 0L)
                else m
            }
        }
        episodes.update { map ->
            map.mapValues { (_, eps) ->
                eps.map { if (it.key in keys) it.copy(watched = watched, prog = 0, posMs = 0L) else it }
            }
        }
        // History items carry no position, so only the watched flag and progress change.
        history.update { list ->
            list.map { if (it.key in keys) HistoryItem(it.key, it.title, it.sub, it.poster, it.src, watched, 0, it.lastPlayed, it.still) else it }
        }
    }

    /** Resume point of a movie or episode in the loaded library, or null. */
    fun libraryResume(key: String): Resume? {
        // Movies are searched before episodes, so a key found in both resolves to the movie.
        movies.value.firstOrNull { it.key == key }?.let {
            return Resume(it.prog, it.posMs, it.watched)
        }
        episodes.value.values.forEach { eps ->
            eps.firstOrNull { it.key == key }?.let {
                return Resume(it.prog, it.posMs, it.watched)
            }
        }
        return null
    }

    @JvmStatic
    fun librarySize(key: String): Long {
        // In offline mode this always returns 0, even though the saved lists carry download sizes.
        if (offline.value) return 0L
        movies.value.firstOrNull { it.key == key }?.let { return it.size }
        episodes.value.values.forEach { eps ->
            eps.firstOrNull { it.key == key }?.let { return it.size }
        }
        return 0L
    }

    /** Asks the TV to play [key]; on success marks playback as starting and
     *  kicks [remoteKick] so the remote state refreshes at once. */
    fun playOnTv(key: String, title: String) {
        // Captured once so the launched request goes to the host chosen when the call was made.
        val target = base
        if (target.isEmpty()) return
        remoteScope.launch {
            runCatching { JSONObject().put("action", "play").put("key", key)
                .let { body -> BeamApi.control(target, body) } }
                .getOrNull()?.let {
                    // A reply whose ok field is not true is reported with its err text, or a
                    // default text, and the coroutine ends here.
                    if (!it.optBoolean("ok")) {
                        messages.tryEmit(it.optString("err", "The TV refused"))
                        return@launch
                    }
                    // startingAt is set only when the TV accepts the launch; refreshStatus measures its 25
                    // s timeout from this time.
                    startingAt = SystemClock.elapsedRealtime(); stoppedAt = 0
                    tvStarting.value = title
                    remoteKick.tryEmit(Unit)
                    return@launch
                }
            // Reached only when getOrNull gave null, so the let block was skipped.
            messages.tryEmit("Couldn't reach the TV")
        }
    }

    /**
     * Start a refresh unless one ran within the last 3 s. A running refresh is kept,
     * unless the call is forced.
     *
     * @param force forces the pull, and keeps it quiet (no indicator): the store's own pulls after
     * a change it sent, and the app's retries while offline.
     */
    fun refresh(force: Boolean = false) {
        val target = base
        if (target.isEmpty()) { conn.value = Conn.NoHost; return }
        val now = SystemClock.elapsedRealtime()
        // Example: lastRefresh 10_000 and now 12_000 give 2_000 < 3_000, so the call returns;
        // force skips the throttle.
        if (!force && now - lastRefresh < 3_000L) return
        val running = refreshJob
        if (running?.isActive == true) {
            // A forced pull replaces the one already in flight.
            if (!force) return
            // The cancelled pull still runs its finally block before the new job takes over.
            refreshJob?.cancel()
        }
        // The throttle counts from when a pull starts, not from when it finishes.
        lastRefresh = now
        refreshJob = scope.launch { refresh(target, quiet = force) }
    }

    /** Superseded by refresh(b, quiet) in BeamStoreRefresh.kt, its fuller body, which refresh launches. */
    private suspend fun refreshBody(target: String, showChooser: Boolean) {
        refreshing.value = true
        try {
            val json = BeamApi.get(target, "/library.json", 10_000)
            val (fresh, list) = Parse.library(json)
            // Returning here still runs the finally block, which leaves `refreshing` alone because
            // the host differs.
            if (target != base) return // the host changed mid-flight
            movies.value = fresh
            shows.value = list
            conn.value = Conn.Online
        } catch (e: Throwable) {
            if (target != base) return
            // Any failure, network or parse, marks the connection Offline while the host is
            // unchanged.
            conn.value = Conn.Offline(e.message ?: "Unreachable")
        } finally {
            if (target == base) refreshing.value = false
        }
    }

    /**
     * Local state is not rolled back when the TV refuses or can't be reached: the message says so
     * and the refresh after it brings back what the TV holds.
     */
    internal fun post(b: String, body: JSONObject) {
        remoteScope.launch {
            val res = runCatching { BeamApi.control(b, body) }.getOrNull()
            if (res == null) {
                messages.tryEmit("Couldn't reach the TV")
            } else if (!res.optBoolean("ok")) {
                messages.tryEmit(res.optString("err", "The TV refused the change"))
            }
            // Refresh runs after failures too, so the shown state follows whatever the TV now
            // holds.
            refresh(force = true)
        }
    }

    /**
     * Local state changes first, so the UI updates even when there is no host or the request
     * fails.
     */
    fun setWatched(key: String, watched: Boolean) {
        applyWatched(setOf(key), watched)
        val body = org.json.JSONObject().put("action", "watched")
            .put("key", key).put("watched", watched)
        val target = base
        if (target.isNotEmpty()) post(target, body)
    }

    fun setShowWatched(show: Show, watched: Boolean) {
        val showKey = show.key
        // Only episodes already loaded by loadEpisodes are marked; if none were loaded, only the
        // show's counts change locally.
        val eps = episodes.value[showKey].orEmpty().map { it.key }.toSet()
        applyWatched(eps, watched)
        // Update the show's counts now rather than waiting for the next refresh.
        shows.update { list ->
            list.map {
                // Example: watched = true with episodeCount 10 sets watchedCount to 10; watched =
                // false sets it to 0.
                if (it.key != showKey) it
                else it.copy(
                    watchedCount = if (watched) it.episodeCount else 0,
                    inProgress = false,
                )
            }
        }
        val body = org.json.JSONObject().put("action", "watchedShow")
            .put("key", showKey).put("watched", watched)
        val target = base
        if (target.isNotEmpty()) post(target, body)
    }

    /**
     * Replace the library with the finished downloads, or leave offline mode when there
     * are none.
     */
    fun showSaved() {
        // Null when no download has finished.
        val library = savedLibrary(Downloads.items.value)
        if (library == null) {
            // The lists are cleared only when leaving offline mode, so an online library is kept
            // when there are no downloads.
            if (offline.value) {
                offline.value = false
                movies.value = emptyList()
                shows.value = emptyList()
                episodes.value = emptyMap()
                history.value = emptyList()
            }
            return
        }
        offline.value = true
        movies.value = library.movies
        shows.value = library.shows
        episodes.value = library.episodes
        // Saved details are merged into the current map rather than replacing it.
        details.update { it + library.details }
        history.value = library.history
    }

    /** Builds a library from finished downloads; local play state newer than the last sync wins. */
    private fun savedLibrary(all: List<Download>): Snapshots.Library? {
        val done = all.filter { it.state == DlState.DONE }
        if (done.isEmpty()) return null
        val historyItems = ArrayList<HistoryItem>()
        val movieList = ArrayList<Movie>()
        for (download in done) {
            if (download.isEpisode) continue
            // A cached snapshot entry is preferred; otherwise a movie is built from the download
            // with placeholder values.
            var movie = Snapshots.movies[download.key] ?: Movie(
                download.key, download.title, download.year, "", download.size,
                download.poster, "", "", emptyList(), -1.0, -1, false, 0, 0L, 0L, download.kids, "", "",
            )
            val synced = Snapshots.syncedAt[download.key] ?: 0L
            // Local play state wins when it is newer than the last sync. Example: playedAt 5_000
            // and syncedAt 3_000 use the download's state, and watched forces progress and
            // position to 0.
            if (download.playedAt > synced) {
                movie = movie.copy(
                    watched = download.watched,
                    prog = if (download.watched) 0 else download.playPercent,
                    lastPlayed = download.playedAt,
                    posMs = if (download.watched) 0L else download.posMs,
                )
            }
            movieList.add(movie)
            // Only movies that have been played and are either watched or partly played enter
            // history.
            if (movie.lastPlayed > 0L && (movie.watched || movie.prog > 0)) {
                historyItems.add(
                    HistoryItem(movie.key, movie.title, movie.year, movie.poster, movie.src,
                        movie.watched, movie.prog, movie.lastPlayed, "")
                )
            }
        }
        val showList = ArrayList<Show>()
        val episodeMap = HashMap<String, List<Episode>>()
        // Movies were skipped by the continue above; here episodes are grouped under their show
        // key.
        val byShow = done.filter { it.isEpisode }.groupBy { it.showKey }
        for ((showKey, downloads) in byShow) {
            val first = downloads.first()
            val show = Snapshots.shows[showKey] ?: Show(
                showKey, first.title, first.year, "", 0, 0L, first.poster, "", "", emptyList(), "",
                -1.0, -1, 0, false, 0L, first.kids, "", "",
            )
            val eps = ArrayList<Episode>(downloads.size)
            // Starts from the show's own lastPlayed and is raised by any newer download playedAt,
            // local or not.
            var lastPlayed = show.lastPlayed
            // Episodes are ordered by season, then by episode number.
            for (download in downloads.sortedWith(compareBy<Download> { it.season }.thenBy { it.number })) {
                var episode = Snapshots.episodes[download.key] ?: Episode(
                    download.key, download.season, download.number, download.episodeTitle,
                    download.size, "", false, 0, 0L,
                )
                val synced = Snapshots.syncedAt[download.key] ?: 0L
                val local = download.playedAt > synced
                if (local) {
                    episode = episode.copy(
                        watched = download.watched,
                        prog = if (download.watched) 0 else download.playPercent,
                        posMs = if (download.watched) 0L else download.posMs,
                    )
                }
                eps.add(episode)
                if (download.playedAt > lastPlayed) lastPlayed = download.playedAt
                // Local state dates the entry by the download's play time and lists it if watched
                // or started; synced state uses the sync time and lists only unfinished progress.
                // Example: syncedAt 8_000, playedAt 5_000, prog 40 and not watched gives an entry
                // at 8_000.
                val playedAt = if (local) download.playedAt else synced
                val listed = if (local) episode.watched || episode.prog > 0
                else !episode.watched && episode.prog > 0
                if (playedAt > 0L && listed) {
                    // Zero-padded, so season 1 episode 3 titled "Pilot" becomes "S1 E03 · Pilot".
                    val number = String.format("%02d", episode.number)
                    val suffix = if (episode.title.isEmpty()) "" else " \u00b7 " + episode.title
                    historyItems.add(
                        HistoryItem(episode.key, show.title, "S" + episode.season + " E" + number + suffix,
                            show.poster, show.src, episode.watched, episode.prog, playedAt, "")
                    )
                }
            }
            episodeMap[showKey] = eps
            // Counts, size and progress are recomputed from the saved episodes only, and nextKey
            // is cleared.
            showList.add(
                show.copy(
                    episodeCount = eps.size,
                    size = eps.sumOf { it.size },
                    next = "",
                    watchedCount = eps.count { it.watched },
                    inProgress = eps.any { !it.watched && it.prog > 0 },
                    lastPlayed = lastPlayed,
                )
            )
        }
        // Negating the time sorts history newest first.
        historyItems.sortWith(compareBy { -it.lastPlayed })
        // HashMap(...) copies the details, so later writes to Snapshots.details do not change this
        // library.
        return Snapshots.Library(movieList, showList, episodeMap, HashMap(Snapshots.details), historyItems)
    }

    suspend fun loadDetail(key: String, isShow: Boolean) {
        val target = base
        if (target.isEmpty()) return
        val known = details.value[key]
        // A cached detail is refetched only when it has no logo.
        if (known != null && !known.logo.isNullOrEmpty()) return
        val detail = runCatching {
            // The key is URL-encoded; `ty` is "TV" for shows and "M" otherwise.
            val path = "/library.json?detail=" + URLEncoder.encode(key, "UTF-8") +
                "&ty=" + (if (isShow) "TV" else "M")
            Parse.detail(BeamApi.get(target, path, 10_000))
        }.getOrNull() ?: return
        if (target != base) return
        details.update { it + (key to detail) }
        // Keep the detail in the offline snapshot when a download belongs to it.
        if (Snapshots.details[key] != detail &&
            Downloads.items.value.any { (if (it.isEpisode) it.showKey else it.key) == key }
        ) {
            Snapshots.details[key] = detail
            Snapshots.commit()
        }
    }

    suspend fun loadEpisodes(showKey: String): List<Episode>? {
        val target = base
        if (target.isEmpty()) return null
        // The fetch runs on Dispatchers.Default; a failure returns null.
        val list = runCatching {
            withContext(Dispatchers.Default) { loadEpisodesList(target, showKey) }
        }.getOrNull() ?: return null
        // The list is still returned when the host has changed, but it is not stored.
        if (target == base) {
            episodes.update { it + (showKey to list) }
            // Refresh the offline snapshot for episodes that are downloaded.
            val now = System.currentTimeMillis()
            var changed = false
            for (episode in list) {
                // Only changed episodes whose download exists and is not pending are written.
                // syncedAt takes the wall-clock time now, so a local play must have a later
                // playedAt to win in savedLibrary.
                if (Snapshots.episodes[episode.key] != episode) {
                    val download = Downloads.find(episode.key)
                    if (download == null || download.pending) continue
                    Snapshots.episodes[episode.key] = episode
                    Snapshots.syncedAt[episode.key] = now
                    changed = true
                }
            }
            if (changed) Snapshots.save()
        }
        return list
    }

    /**
     * Uses the host passed in rather than the store's current `base`.
     */
    fun markWatched(base: String, key: String) {
        if (base.isEmpty() || key.isEmpty()) return
        applyWatched(setOf(key), true)
        remoteScope.launch {
            val failed = runCatching {
                val body = JSONObject().put("action", "watched").put("key", key).put("watched", true)
                BeamApi.control(base, body)
            }.isFailure
            // The flag passed here is true when the control call threw.
            Downloads.setPending(key, failed)
            // Refreshes only if base is still the current TV, so a reply from a previous TV does
            // not trigger a refresh.
            if (base == BeamStore.base) {
                refresh(force = true)
            }
        }
    }

    /** Fire-and-forget position report of a title played away from the TV. */
    fun postProgress(base: String, key: String, durMs: Long, posMs: Long, watched: Boolean) {
        // Ignored when there is no host, the duration is not positive or the position is negative.
        if (base.isNotEmpty() && durMs > 0L && posMs >= 0L) {
            remoteScope.launch {
                val failed = runCatching {
                    val body = JSONObject().put("action", "progress").put("key", key)
                        .put("durMs", durMs).put("posMs", posMs).put("watched", watched)
                    BeamApi.control(base, body)
                }.isFailure
                Downloads.setPending(key, failed)
            }
        }
    }

    /**
     * Poll the TV's status. A status is forgotten after two missed polls, and so is
     * what it is playing.
     */
    suspend fun refreshStatus(): TvStatus? {
        val target = base
        if (target.isEmpty()) return null
        var raw: TvStatus? = null
        try {
            val got = withContext(Dispatchers.IO) { BeamApi.get(target, "/stats.json", 6_000) }
            raw = Parse.status(got)
        } catch (_: Throwable) {}
        // The answer is returned to the caller but not applied to this host's state.
        if (target != base) return raw // the host changed mid-flight: that answer is not ours
        // Example: two failed polls in a row clear the status, and any successful poll resets the
        // count.
        if (raw != null) { statusMisses = 0; status.value = raw }
        else if (++statusMisses >= 2) status.value = null
        // A status within 2.5 s of this phone's STOP may still show the outgoing item,
        // so its playing entry is ignored.
        val nowMs = SystemClock.elapsedRealtime()
        // Example: STOP sent at 10_000 and a poll at 11_500 give 1_500 ≤ 2_500, so the playing
        // entry is ignored and counts as a miss.
        val fresh = raw != null && raw.playing != null && nowMs - stoppedAt > 2_500L
        val answered = raw?.playing
        if (answered != null && fresh) {
            // A confirmed playing item also ends any pending launch.
            playbackMisses = 0; tvPlaying.value = answered; tvStarting.value = null
        } else {
            // Clear the playing item on the second poll in a row without one.
            if (++playbackMisses >= 2) tvPlaying.value = null
            // A launch that has not started playing within 25 s is given up.
            if (tvStarting.value != null &&
                nowMs - startingAt > 25_000L) tvStarting.value = null
        }
        return raw
    }

    /** When this phone last sent STOP (elapsedRealtime); 0 = never. */
    var stoppedAt = 0L

    /** When the last launch on the TV was sent (elapsedRealtime); 0 = nothing launching. */
    var startingAt = 0L

    // Consecutive polls without a status.
    private var statusMisses = 0
    // Consecutive polls where the TV reported nothing playing.
    private var playbackMisses = 0

    /**
     * Returns true only when the TV replies with ok; an unreachable TV, or an error reply with a
     * non-empty `err`, sends a message instead.
     */
    suspend fun transport(action: String, ms: Long? = null): Boolean {
        val target = base
        if (target.isEmpty()) return false
        // The position field is added only when `ms` is given.
        val body = org.json.JSONObject().put("action", action).apply {
            if (ms != null) put("ms", ms)
        }
        val r = runCatching {
            withContext(Dispatchers.IO) { BeamApi.control(target, body) }
        }.getOrNull()
        if (r == null) {
            messages.tryEmit("Couldn't reach the TV")
        } else if (!r.optBoolean("ok"))
            r.optString("err").takeIf { it.isNotEmpty() }?.let { messages.tryEmit(it) }
        return r?.optBoolean("ok") == true
    }

    fun setProfile(p: Profile) {
        profile.value = p
    }

    /** The remote's buttons: [remote] (BeamStoreRemote.kt). */
    suspend fun remoteCommand(action: String, ms: Long?) = remote(action, ms)
}
