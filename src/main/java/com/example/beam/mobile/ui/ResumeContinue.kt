/*
 * Hands a Continue item and its context to PlayActions.resume and suspends until that call
 * returns.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.ContinueItem

/** Resumes the Continue item [c] through [PlayActions]. */
internal suspend fun resumeContinue(ctx: Context, c: ContinueItem) {
    PlayActions.resume(ctx, c)
}
