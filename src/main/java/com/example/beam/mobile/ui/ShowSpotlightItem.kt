/*
 * Lazy-list item that shows the spotlight for one show, wiring its play action to ShowPlayAction
 * and its second action to ShowKeyAction.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Show
import kotlinx.coroutines.CoroutineScope

internal class ShowSpotlightItem(
    val show: Show,
    val kids: Boolean,
    val offline: Boolean,
    val onShow: (String) -> Unit,
    val scope: CoroutineScope,
    val ctx: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ): Unit {
        ShowSpotlight(
            show,
            kids,
            ShowPlayAction(ctx, show, onShow, scope, offline),
            ShowKeyAction(onShow, show, 1),
        )
    }
}
