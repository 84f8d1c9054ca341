/*
 * Decides what the hero pick's play action does. A pick with a resume target launches playPick in
 * scope. A show pick is looked up in shows and played in a coroutine, or its page opens when
 * offline or when the key is not found. A movie pick plays directly through PlayActions.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Play the hero [HeroPick]: a Continue pick resumes in place; else detail or straight play. */
internal class HeroPickPlay(private val scope: CoroutineScope, private val shows: List<Show>, private val onShow: (String) -> Unit, private val movies: List<Movie>, private val ctx: Context, private val offline: Boolean) : Function1<HeroPick, Unit> {
            override fun invoke(pick: HeroPick) {
                                // A resume target takes priority over detailKey and isShow.
                                val resume = pick.resume
                                if (resume == null) {
                                    val key = pick.detailKey
                                    if (pick.isShow) {
                                        val show = shows.firstOrNull {
                                            it.key == key
                                        }
                                        if (show != null) {
                                            // While offline, the show's page opens instead of
                                            // starting playback.
                                            if (offline) onShow(show.key) else scope.launch {
                                                playShow(show, ctx, onShow)
                                            }
                                        } else onShow(key)
                                    } else {
                                        // A movie key that is not in movies does nothing.
                                        movies.firstOrNull {
                                            it.key == key
                                        }?.let {
                                            PlayActions.movie(ctx, it, false)
                                        }
                                    }
                                } else scope.launch {
                                    // playPick runs inside scope, so it can suspend without
                                    // blocking the caller.
                                    DashboardPlayPick(ctx, resume)
                                }
            }
}
