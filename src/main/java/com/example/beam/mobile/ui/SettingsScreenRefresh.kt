/*
 * Suspends to refresh BeamStore status, skipping the refresh entirely while base is empty.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

internal suspend fun refreshStatusIfConfigured() {
    if (BeamStore.base.isNotEmpty()) BeamStore.refreshStatus()
}
