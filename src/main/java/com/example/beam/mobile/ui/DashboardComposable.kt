/*
 * Wraps Dashboard as a composable function value with fourteen positional parameters. Each
 * argument is forwarded unchanged and in the same order, including cardW before landW.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.HistoryItem
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

/**
 * The lambda's parameter order must match the function type above, since arguments bind by
 * position.
 */
internal val DashboardComposable: @Composable (
    Boolean,
    List<Movie>,
    List<Show>,
    List<Movie>,
    List<HistoryItem>,
    List<ContinueItem>,
    Boolean,
    Conn,
    Boolean,
    Dp,
    Dp,
    (String) -> Unit,
    (String) -> Unit,
    () -> Unit,
) -> Unit = { kids,
     movies,
     shows,
     allMovies,
     history,
     cont,
     offline,
     conn,
     refreshing,
     cardW,
     landW,
     onMovie,
     onShow,
     onMovies ->
    Dashboard(kids, movies, shows, allMovies, history, cont, offline, conn, refreshing, cardW, landW, onMovie, onShow, onMovies)
}
