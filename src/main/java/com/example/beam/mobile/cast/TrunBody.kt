/*
 * Writes the trun body: sample count, data offset, then duration and size per sample, plus flags
 * and composition offset for video. The fields must match the trun flags chosen in
 * TrafBody.
 */
package com.example.beam.mobile.cast

class TrunBody(
    private val dataOffset: Int,
    private val samples: List<FSample>,
    private val video: Boolean,
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        p1.u32(samples.size.toLong())
        p1.u32(dataOffset.toLong())

        for (s in samples) {

            p1.u32(s.duration.toLong())
            p1.u32(s.data.size.toLong())

            if (video) {
                // sample flags: sync sample, or non-sync sample that depends on others
                p1.u32((if (s.sync) 0x02000000L else 0x01010000L))
                p1.u32(s.cto.toLong())
            }
        }
    }
}
