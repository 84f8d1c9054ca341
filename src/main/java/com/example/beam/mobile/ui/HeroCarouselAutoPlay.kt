/*
 * Advances a hero pager by one page after seven seconds, with a 700 ms eased scroll, unless there
 * are fewer than two items or dragged is set.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
suspend fun heroCarouselAutoPlay(total: Int, pagerState: PagerState, dragged: State<Boolean>) {
    if (total < 2) return
    if (dragged.value) return
    delay(7000L)
    // The step starts from settledPage, where the pager last came to rest, rather than from a page
    // partway through a scroll.
    val next = pagerState.settledPage + 1
    pagerState.animateScrollToPage(next, animationSpec = tween(700, easing = FastOutSlowInEasing))
}
