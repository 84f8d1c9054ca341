/*
 * Suspends while BeamStore loads the detail for key, always passing true.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

suspend fun loadShowDetail(key: String) {
    BeamStore.loadDetail(key, true)
}
