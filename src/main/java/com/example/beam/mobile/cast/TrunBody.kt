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
    override fun invoke(out: Box) {
        out.u32(samples.size.toLong())
        out.u32(dataOffset.toLong())

        for (s in samples) {

            out.u32(s.duration)
            out.u32(s.data.size.toLong())

            if (video) {
                // sample flags: sync sample, or non-sync sample that depends on others
                out.u32((if (s.sync) 0x02000000L else 0x01010000L))
                out.u32(s.cto)
            }
        }
    }
}
