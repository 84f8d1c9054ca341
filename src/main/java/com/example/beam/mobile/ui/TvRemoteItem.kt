/*
 * Routes remote-control commands and shows small labels for the TV remote screen, with the
 * behavior chosen by kind. Kind 0 hands each action to remoteCommand on the BeamStore scope.
 * Other instances act directly on the active cast session through CastManager. A Chromecast-style
 * client is paused or played locally; a renderer gets an optimistic phase change and then an
 * asynchronous toggle. Content draws only the back icon and the two address texts.
 */
package com.example.beam.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.cast.CastPhase
import com.example.beam.mobile.data.BeamStore

import kotlinx.coroutines.launch

class TvRemoteItem(
    private val kind: Int,
) {
    operator fun invoke(action: String, ms: Long?) {
        when (kind) {
            // Launches and returns at once; the command runs on the store's coroutine scope.
            0 -> BeamStore.scope.launch { BeamStore.remoteCommand(action, ms) }
            else -> {
                // With no active session, every action is ignored.
                val active = CastManager.active ?: return
                when (action) {
                    "toggle" -> {
                        // Read before the toggle, so it still shows the state from before the
                        // press.
                        val playing = CastManager.now.value?.phase == CastPhase.PLAYING
                        val client = active.client
                        if (client != null) {
                            // With a client, its own isPlaying decides the direction instead of
                            // the cast phase.
                            if (client.isPlaying) client.pause() else client.play()
                        } else {
                            val renderer = active.renderer ?: return
                            // The phase is set before the async toggle, so the UI shows PAUSED or
                            // BUFFERING right away.
                            CastManager.setPhase(if (playing) CastPhase.PAUSED else CastPhase.BUFFERING)
                            CastManager.scope.launch { CastManager.toggleRemote(playing, renderer) }
                        }
                    }
                    "seekBy" -> {
                        // Example: posMs 5_000 with ms -10_000 is clamped to 0. posMs 170_000 with
                        // +30_000 and durMs 180_000 becomes 179_000 below.
                        var target = (active.posMs + (ms ?: 0L)).coerceAtLeast(0L)
                        val duration = active.durMs
                        // Stay one second before the end of a known duration
                        if (duration > 0) target = target.coerceAtMost(duration - 1000)
                        CastManager.seekTo(active, target)
                    }
                    "seek" -> {
                        // An absolute seek without a position does nothing.
                        val amount = ms ?: return
                        CastManager.seekTo(active, amount)
                    }
                    "stop" -> CastManager.active?.let { CastManager.finish(it, false, true, false) }
                }
            }
        }
    }

    @Composable
    fun Content() {
        when (kind) {
            1 -> Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            2 -> Text("TV address")
            else -> Text("192.168.1.20")
        }
    }

    /**
     * Shared instances, one for each kind.
     */
    companion object {
        val remoteAction = TvRemoteItem(0)
        val backIcon = TvRemoteItem(1)
        val tvAddressTitle = TvRemoteItem(2)
        val tvAddress = TvRemoteItem(3)
        /**
         * Kind 4 uses the CastManager path in invoke and the else text in Content.
         */
        val castAction = TvRemoteItem(4)
    }
}
