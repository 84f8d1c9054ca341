/*
 * Draws the movies part of the downloads list. The outer instance supplies a nested instance as
 * the Group's content, and that instance emits one MovieRow per download. Each row's click handler
 * is kept in the composition and rebuilt only when its inputs change.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import com.example.beam.mobile.data.Download
import okhttp3.`CertificatePinner$check$1`

// Kind 0: the "Movies" list item; any other kind: the movie rows inside that group.
internal class MoviesSection(
    private val kind: Int,
    private val movies: List<Download>,
    private val kids: Boolean,
    private val ctx: Context,
    private val allDelegate: State<Any?>,
) : Function3<Any?, Composer, Int, Unit> {
    override fun invoke(p1: Any?, p2: Composer, p3: Int) {
        val dirty: Int = p3
        if ((dirty and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        when (kind) {
            0 -> {
                val ap3 = composableLambda(p2, -1123184313, true, MoviesSection(1, movies, kids, ctx, allDelegate))
                Group("Movies", ap3, p2, 54)
            }
            else -> {
                movies.forEach { d ->
                    val p4: Boolean = !kids
                    p2.startReplaceableGroup(1927069140)
                    // The handler is rebuilt when ctx is a different instance or when the download
                    // or allDelegate changed. Otherwise the value stored on an earlier pass is
                    // reused, so MovieRow receives the same callback object and can skip.
                    val invalid: Boolean = p2.changedInstance(ctx) or p2.changed(d) or p2.changed(allDelegate)
                    var it = p2.rememberedValue()
                    if (invalid || it == Composer.Empty) {
                        it = `CertificatePinner$check$1`(ctx, d, allDelegate, 9)
                        p2.updateRememberedValue(it)
                    }
                    p2.endReplaceableGroup()
                    MovieRow(d, p4, (it as? Function0<Unit>)!!, p2, 0)
                }
            }
        }
    }
}
