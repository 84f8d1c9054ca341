/*
 * Picks this item's detail section by row: 0 and 1 show Overview, 2 and 4 show Credits, and 3
 * or any other value shows CastRow, which needs a non-null detail.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Detail

class ShowDetailScreenSectionItem(
    private val detail: Detail?,
    private val row: Int,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) { when (row) {
    0 -> Overview(detail)
    1 -> Overview(detail)
    2 -> Credits(detail)
    3 -> CastRow(detail!!)
    4 -> Credits(detail)
    else -> CastRow(detail!!)
    } }
}
