/*
 * Builds an hourly key from the clock state, for example day 3, hour 5 gives 77.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.State

internal val DashboardHourKey = { clockState: State<HomeClock> -> { clockState.value.let { c -> c.dayOf(c.now) * 24 + c.hourOf(c.now) } } }
