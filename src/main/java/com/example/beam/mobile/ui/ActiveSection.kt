/*
 * Serves two roles chosen by kind. With 0 it emits a Group whose content is a second ActiveSection
 * built with kind 1, and that nested instance draws one ActiveRow per download in active.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import com.example.beam.mobile.data.Download

// Kind 0: the "In progress" list item; any other kind: the rows inside that group.
internal class ActiveSection(
    private val kind: Int,
    private val active: List<Download>,
    private val kids: Boolean,
) : Function3<Any?, Composer, Int, Unit> {
    override fun invoke(p1: Any?, p2: Composer, p3: Int) {
        val dirty: Int = p3
        if ((dirty and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        when (kind) {
            0 -> {
                val ap3 = composableLambda(p2, -404640752, true, ActiveSection(1, active, kids))
                Group("In progress", ap3, p2, 54)
            }
            else -> {
                // manage is passed as !kids, so rows are managed only when kids is false.
                active.forEach { d2 ->
                    ActiveRow(d2, !kids, p2, 0)
                }
            }
        }
    }
}
