/*
 * Walks detailWants in order and calls loadDetail one key at a time, doing nothing at all while
 * offline.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

/** Loads detail for each wanted key that has none yet, unless offline. */
internal class PickDetailsPrefetch(private val offline: Boolean, private val detailWants: List<Pair<String, Boolean>>) {
    suspend operator fun invoke() {
                        if (offline) return
                        // details.value is read again for each key, so a duplicate key is skipped
                        // if the earlier load has already stored its entry.
                        detailWants.forEach { (k, isShow) ->
                            if (BeamStore.details.value[k] == null) BeamStore.loadDetail(k, isShow)
                        }
    }
}
