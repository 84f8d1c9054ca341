/*
 * The other video player apps on the phone that a title can be handed to (ExternalPlayActivity),
 * and which of them follow MX Player's intent convention: they take "return_result" and answer
 * with the position, the duration and how playback ended.
 */
package com.example.beam.mobile.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object ExternalPlayer {
    /** Packages that honour "return_result": MX Player, free and pro. */
    @JvmField
    val MX_CONVENTION: Set<String> = setOf("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro")

    /** Installed apps that VIEW a video stream, except this one, one entry per package, by label. */
    @JvmStatic
    fun players(ctx: Context): List<PlayerApp> {
        val pm = ctx.packageManager
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/video"), "video/*")
        return pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo.packageName != ctx.packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { PlayerApp(it.loadLabel(pm).toString(), ComponentName(it.activityInfo.packageName, it.activityInfo.name), it.loadIcon(pm)) }
            .sortedBy { it.label.lowercase() }
    }
}
