/*
 * Restarts the cast from the downloaded file, with conversion on when forceVideo is set.
 */
package com.example.beam.mobile.cast

import android.content.Context
import com.example.beam.mobile.cast.CastManager.Active

import java.io.File
import java.util.concurrent.CancellationException

/** Cast again with the conversion now turned on, after the TV refused the file. */
suspend fun retryCast(ctx: Context, active: Active) {
    try {
        val file = File(active.download.path)
        CastManager.startCast(ctx, active, file, noHevc = active.forceVideo)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled retry job ends without being reported as a
        // failure.
        throw e
    } catch (e: Exception) {
        CastLog.w("retry failed", e)
        CastManager.fail(active, "Couldn't cast to ${active.device.name}.")
    }
}
