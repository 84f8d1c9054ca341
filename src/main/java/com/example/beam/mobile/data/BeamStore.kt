/*
 * Sends JSON control commands to a TV through BeamApi, each on its own coroutine in a shared
 * background scope, and turns the outcome into a user message, a pending flag in Downloads or a
 * forced refresh. Failures are caught with runCatching rather than thrown to callers. Kick
 * channels and shared flows carry one-shot signals to their collectors, and an init collector
 * reacts to changes in the downloaded keys.
 */
package com.example.beam.mobile.data

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The app's data-fetching boundary. All networking happens on a long-lived
 * background scope; network failures are values, never exceptions.
 */
object BeamStore {

    // ── one-shot signals ──
    val remoteKick = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Conflated, so several sends before a receive collapse into one pending signal.
     */
    val textKick = Channel<Unit>(Channel.CONFLATED)
    val keysKick = Channel<Unit>(Channel.CONFLATED)
    val slideshowKick = Channel<Unit>(Channel.CONFLATED)
    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends or fails, and an unread message
     * is replaced by the newest one.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val remoteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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

    data class Resume(val prog: Int, val posMs: Long, val watched: Boolean)

    fun markWatched(key: String, base: String) {
        remoteScope.launch {
            val ok = runCatching {
                val body = JSONObject().put("action", "watched").put("key", key).put("watched", true)
                BeamApi.control(base, body)
            }.isFailure
            // The flag passed here is true when the control call threw.
            Downloads.setPending(key, ok)
            // Refreshes only if base is still the current TV, so a reply from a previous TV does
            // not trigger a refresh.
            if (base == BeamStore.base) {
                refresh(force = true)
            }
        }
    }

    /** Asks the TV to play [key]; on success marks playback as starting and
     *  kicks [remoteKick] so the remote state refreshes at once. */
    fun playOnTv(title: String, b: String, key: String) {
        remoteScope.launch {
            runCatching { JSONObject().put("action", "fling").put("key", key)
                .let { body -> BeamApi.control(b, body) } }
                .getOrNull()?.let {
                    // A reply whose ok field is not true is reported with its err text, or a
                    // default text, and the coroutine ends here.
                    if (!it.optBoolean("ok")) {
                        messages.tryEmit(it.optString("err", "The TV refused"))
                        return@launch
                    }
                    startingAt = SystemClock.elapsedRealtime(); stoppedAt = 0
                    tvStarting.value = title
                    remoteKick.tryEmit(Unit)
                    return@launch
                }
            // Reached only when getOrNull gave null, so the let block was skipped.
            messages.tryEmit("Couldn't reach the TV")
        }
    }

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

    /** Fire-and-forget player position report; optionally refreshes afterwards
     *  while [base] is still the current TV. */
    fun postProgress(
        key: String,
        refreshAfter: Boolean,
        base: String,
        posMs: Long,
        durMs: Long,
    ) {
        remoteScope.launch {
            val ok = runCatching {
                val body = JSONObject().put("action", "progress").put("key", key)
                    .put("ms", posMs).put("dur", durMs)
                BeamApi.control(base, body)
            }.isFailure
            Downloads.setPending(key, ok)
            // Refreshes only when the caller asked for it and base is still the current TV.
            if (refreshAfter) {
                if (base == BeamStore.base) {
                    refresh(force = true)
                }
            }
        }
    }

}
