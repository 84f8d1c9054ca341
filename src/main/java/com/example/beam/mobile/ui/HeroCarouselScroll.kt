/*
 * Moves a hero pager without animation to a far page that shows the same item, and leaves it alone
 * for one item or none.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
suspend fun heroCarouselScroll(total: Int, pagerState: PagerState) {
    if (total <= 1) return
    // Move from the first cycle to the matching page near index 5000.
    if (pagerState.currentPage < total) {
        // Subtracting 5000 % total gives a multiple of total; for total 7 and page 3, that is 4998
        // + 3 = 5001.
        val target = 5000 - 5000 % total + pagerState.currentPage
        pagerState.scrollToPage(target)
    }
}
