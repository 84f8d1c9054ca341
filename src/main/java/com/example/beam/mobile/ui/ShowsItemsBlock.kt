/*
 * Supplies the content for each per-show list entry. Given an item index, it takes that show's
 * episode list from items and renders it with ShowGroup, passing a remembered `Box$hdlr$1` as the
 * play callback.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.example.beam.mobile.cast.`Box$hdlr$1`
import com.example.beam.mobile.data.Download

// One list item per show: renders that show's episodes as a ShowGroup.
internal class ShowsItemsBlock(
    private val items: List<List<Download>>,
    private val kids: Boolean,
    private val ctx: Context,
    private val allDelegate: State<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty: Int = p4
        // When the incoming bits for the scope (0xe) and the index (0x70) are zero, they are
        // filled by asking the composer whether each value changed, so the skip test below can
        // rely on them.
        if (dirty and 0xe == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if (dirty and 0x70 == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        if ((dirty and 0x2db) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }
        // DownloadsListScope registers exactly items.size entries, so p2 is always a valid index.
        val grp: List<Download> = items[p2]
        val manage: Boolean = !kids
        p3.startReplaceableGroup(587230973)
        // The callback does not depend on the show's episodes, so only ctx and allDelegate
        // invalidate it.
        val invalid: Boolean = p3.changedInstance(ctx) or p3.changed(allDelegate)
        var it = p3.rememberedValue()
        if (invalid || it == Composer.Empty) {
            it = `Box$hdlr$1`(ctx, 1, allDelegate)
            p3.updateRememberedValue(it)
        }
        p3.endReplaceableGroup()
        ShowGroup(grp, manage, (it as? Function1<Download, Unit>)!!, p3, 0)
    }
}
