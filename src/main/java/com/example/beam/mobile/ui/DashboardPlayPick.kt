/*
 * Suspending wrapper that resumes a continue item through PlayActions.resume.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.ContinueItem

internal suspend fun DashboardPlayPick(ctx: Context, item: ContinueItem) {
    PlayActions.resume(ctx, item)
}
