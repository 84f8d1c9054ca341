/*
 * Logs whether a media load request was accepted or refused.
 */
package com.example.beam.mobile.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

// Logs whether the receiver accepted the load request.
internal val CastStatusCallback =
    ResultCallback<RemoteMediaClient.MediaChannelResult> {
        val status = it.status
        // A status code of zero or below counts as accepted, and a missing message is left out of
        // the log.
        if (status.statusCode <= 0) CastLog.i("load accepted")
        else CastLog.w("load refused: status ${status.statusCode} ${status.statusMessage ?: ""}")
    }
