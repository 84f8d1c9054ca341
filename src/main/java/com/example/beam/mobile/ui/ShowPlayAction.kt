/*
 * Click handler that opens a show by key when offline and otherwise plays it.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.Show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowPlayAction(
    val ctx: Context,
    val show: Show,
    val onShow: (String) -> Unit,
    val scope: CoroutineScope,
    val offline: Boolean,
) : () -> Unit {
    override fun invoke(): Unit {
        if (offline) {
            onShow(show.key)
        } else {
            // playShow runs in the caller's scope, so it is cancelled along with that scope.
            scope.launch {
                playShow(show, ctx, onShow)
            }
        }
    }
}
