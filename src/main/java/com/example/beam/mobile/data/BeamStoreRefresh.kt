/*
 * Refreshes the library for one base: it fetches the library and history on the default
 * dispatcher, publishes them to BeamStore only while that base is still current, and on failure
 * sets the connection state and shows saved data. Cancellation passes through untouched.
 */
package com.example.beam.mobile.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One refresh against [b]. If the base moved while we were on the wire, the
// answer is someone else's and gets dropped. [quiet] loads the same without
// the indicator.
internal suspend fun CoroutineScope.refresh(b: String, quiet: Boolean) {
    with(BeamStore) {
        if (!quiet) refreshing.value = true
        try {
            val (library, snap) = withContext(Dispatchers.Default) { loadLibrary(b) }
            // A failed history fetch does not fail the refresh.
            val recents = runCatching { withContext(Dispatchers.Default) { loadHistory(b) } }.getOrNull()
            // runCatching also takes a cancellation, so a cancelled refresh ends here, unpublished.
            ensureActive()
            // Checked only after both fetches, so a base switch during either one leaves all state
            // untouched.
            if (b != base) return

            val (fresh, shows) = library
            // Offline here means saved data is showing, so on this first live load a failed
            // history fetch clears the saved history.
            val firstLoad = offline.value
            offline.value = false
            movies.value = fresh
            this.shows.value = shows
            if (recents != null) history.value = recents else if (firstLoad) history.value = emptyList()
            // Only a library worth remembering gets remembered: a genuinely empty
            // reply must not overwrite a full chooser the phone already knows.
            if (fresh.isNotEmpty() || shows.isNotEmpty()) {
                saveChooser(b, snap)
            }
            conn.value = Conn.Online
            // Let the downloads reconcile with the library just loaded.
            Downloads.onLibrary(b, fresh, shows, history.value)

            // Each slug whose episodes are already held is reloaded in parallel, launched into the
            // caller's scope rather than awaited.
            for (slug in episodes.value.keys) launch { loadEpisodes(slug) }
            launch { loadExtra(2) }
        } catch (e: HttpError) {
            if (b != base) return
            // Either way, whatever was saved is shown instead.
            conn.value = if (e.code == 404) Conn.WebOff else Conn.Offline("The TV answered ${e.code}")
            showSaved()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (b != base) return
            conn.value = Conn.Offline(e.message ?: "Unreachable")
            showSaved()
        } finally {
            // Only the live refresh owns the indicator: a superseded one that
            // completes later must not switch it off under the one that replaced it.
            if (refreshJob === this@refresh.coroutineContext[Job]) refreshing.value = false
        }
    }
}

/**
 * The extra load a refresh launches beside itself once the library is in: 2 is the TV's status
 * (refreshStatus), so what the TV plays shows at once rather than at the next status poll.
 */
internal suspend fun loadExtra(which: Int) {
    if (which == 2) refreshStatus()
}
