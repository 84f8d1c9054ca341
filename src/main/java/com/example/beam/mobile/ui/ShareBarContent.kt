/*
 * Captures a share value and draws ShareBar with it each time it is invoked.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

private class ShareBarContent(
    private val share: Float
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ShareBar(share)
    }
}
