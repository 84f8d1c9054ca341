/*
 * Sends the hero pick's detailKey to the show or movie callback, chosen by isShow.
 */
package com.example.beam.mobile.ui

/** Open the hero [HeroPick]'s detail page. */
internal class HeroPickOpen(private val onShow: (String) -> Unit, private val onMovie: (String) -> Unit) : Function1<HeroPick, Unit> {
            
            override fun invoke(pick: HeroPick) {
                                val k = pick.detailKey
                                // An empty key calls neither callback.
                                if (k.isNotEmpty()) (if (pick.isShow) onShow else onMovie)(k)
            }
}
