/*
 * Wraps an offset lambda as a density-taking function that ignores density and calls offset each
 * time.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

internal class OffsetMapper(
    private val offset: () -> Offset
) : (Density) -> Offset {
    override fun invoke(density: Density): Offset {
        return offset()
    }
}
