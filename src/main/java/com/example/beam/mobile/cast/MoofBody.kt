/*
 * Writes the moof body: mfhd carrying seq, then one traf that describes samples starting at
 * baseTime.
 */
package com.example.beam.mobile.cast

class MoofBody(
    private val seq: Int,
    private val video: Boolean,
    private val baseTime: Long,
    private val samples: List<FSample>,
    private val dataOffset: Int,
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        p1.full("mfhd", 0, 0) { NumberBody(seq, 2).invoke(this) }
        p1.box("traf", TrafBody(dataOffset, baseTime, samples, video))
    }
}
