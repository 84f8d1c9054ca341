/*
 * Starts a detail load for the hero pick, if there is one, inside the caller's coroutine.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

/** Eagerly load full detail for the hero pick. */
internal class HeroDetailPrefetch(private val heroFirst: HeroPick?) {
    suspend operator fun invoke() {
                        if (heroFirst == null) {
                            return
                        }
                        val key = heroFirst.detailKey
                        // An empty detailKey skips the load; isShow is passed to loadDetail
                        // together with the key.
                        if (key.isNotEmpty()) BeamStore.loadDetail(key, heroFirst.isShow)
    }
}
