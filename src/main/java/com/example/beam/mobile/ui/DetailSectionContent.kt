/*
 * Picks which detail section to draw from a numeric class id.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Detail

private class DetailSectionContent(
    val classId: Int,
    val detail: Detail,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 0 draws CastRow, 1 to 3 draw Credits, and any other value draws Overview.
        when (classId) {
            0 -> CastRow(detail)
            1, 2, 3 -> Credits(detail)
            else -> Overview(detail)
        }
    }
}
