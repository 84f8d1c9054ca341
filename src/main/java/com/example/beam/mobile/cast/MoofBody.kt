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
    override fun invoke(out: Box) {
        out.full("mfhd", 0, 0) { NumberBody(seq, 2).invoke(this) }
        out.box("traf", TrafBody(dataOffset, baseTime, samples, video))
    }
}
