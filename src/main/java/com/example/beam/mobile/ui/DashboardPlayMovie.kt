/*
 * Curried factories that return click handlers playing a movie through PlayActions.movie, with
 * restart false or true.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.Movie

internal val DashboardPlayMovie = { ctx: Context, m: Movie -> { PlayActions.movie(ctx, m, false) } }

internal val DashboardRestartMovie = { ctx: Context, m: Movie -> { PlayActions.movie(ctx, m, true) } }
