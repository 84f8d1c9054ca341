/*
 * Serves two roles chosen by kind. With 0 it emits a Group whose content is a second ActiveSection
 * built with kind 1, and that nested instance draws one ActiveRow per download in active.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Download

// Kind 0: the "In progress" list item; any other kind: the rows inside that group.
internal class ActiveSection(
    private val kind: Int,
    private val active: List<Download>,
    private val kids: Boolean,
) {
    @Composable
    operator fun invoke(scope: Any?) {
        when (kind) {
            0 -> {
                Group("In progress") { ActiveSection(1, active, kids)(this) }
            }
            else -> {
                // manage is passed as !kids, so rows are managed only when kids is false.
                active.forEach { download ->
                    ActiveRow(download, !kids)
                }
            }
        }
    }
}
