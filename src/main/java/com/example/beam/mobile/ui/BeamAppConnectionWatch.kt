/*
 * The loop never exits on its own, so the calling coroutine's cancellation is what stops it.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn

import kotlinx.coroutines.delay

// Every 30 seconds, retries the store refresh while the connection is offline.
suspend fun runBeamAppConnectionWatch() {
    // The first check comes 30 seconds after the start, not immediately.
    delay(30_000)
    while (true) {
        if (BeamStore.conn.value is Conn.Offline)
            BeamStore.refresh(force = true)
        delay(30_000)
    }
}
