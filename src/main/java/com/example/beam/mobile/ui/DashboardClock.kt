/*
 * Produce-state loop that publishes a HomeClock holding epoch millis and the default zone's
 * offset.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import java.util.TimeZone

// Updates the clock on every minute boundary.
internal val RunClock: suspend ProduceStateScope<HomeClock>.() -> Unit = {
    delay(60_000 - System.currentTimeMillis() % 60_000)
    while (true) {
        val now = System.currentTimeMillis()
        value = HomeClock(now, TimeZone.getDefault().getOffset(now).toLong())
        // The wait is recomputed from a fresh time reading, so drift is not carried over. At
        // 45,300 ms past a minute, it waits 14,700 ms.
        delay(60_000 - System.currentTimeMillis() % 60_000)
    }
}
