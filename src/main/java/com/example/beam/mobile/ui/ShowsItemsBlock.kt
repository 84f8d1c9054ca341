/*
 * Supplies the content for each per-show list entry. Given an item index, it takes that show's
 * episode list from items and renders it with ShowGroup, passing a remembered PlayActions.downloaded as the
 * play callback.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.beam.mobile.data.Download

// One list item per show: renders that show's episodes as a ShowGroup.
internal class ShowsItemsBlock(
    private val items: List<List<Download>>,
    private val kids: Boolean,
    private val ctx: Context,
    private val allState: State<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // DownloadsListContent registers exactly items.size entries, so index is always valid.
        val group: List<Download> = items[index]
        val manage: Boolean = !kids
        // The callback does not depend on the show's episodes, so only ctx and allState
        // invalidate it.
        val onPlay = remember(ctx, allState) {
            { d: Download -> PlayActions.downloaded(ctx, d, allState.value as List<Download>) }
        }
        ShowGroup(group, manage, onPlay)
    }
}
