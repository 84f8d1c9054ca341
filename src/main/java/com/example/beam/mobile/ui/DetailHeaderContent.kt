/*
 * Bundles every DetailHeader argument into one composable object that draws the header when
 * invoked.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class DetailHeaderContent(
    val title: String,
    val meta: String,
    val poster: String?,
    val backdrop: String?,
    val logo: String?,
    val onBack: () -> Unit,
    val scrollOffset: () -> Float,
    val framable: Boolean,
    val ready: Boolean,
    val actions: @Composable (ColumnScope.() -> Unit),
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so the field order must follow DetailHeader's
        // parameter order; scrollOffset is handed over as the function itself, not as a value read
        // here.
        DetailHeader(title, meta, poster, backdrop, logo, onBack, scrollOffset, framable, ready, actions)
    }
}
