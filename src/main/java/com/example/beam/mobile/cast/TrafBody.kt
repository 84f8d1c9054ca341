/*
 * Writes the traf contents for one fragment: tfhd, a 64-bit tfdt holding baseTime, and a trun
 * whose flags match the fields TrunBody writes.
 */
package com.example.beam.mobile.cast

class TrafBody(
    private val dataOffset: Int,
    private val baseTime: Long,
    private val samples: List<FSample>,
    private val video: Boolean,
) : (Box) -> Unit {
    override fun invoke(out: Box) {
        // Flag 0x020000 is default-base-is-moof, so the trun data offset counts from the start of
        // the moof.
        out.full("tfhd", 0, 0x020000, out.oneU32)
        out.full("tfdt", 1, 0) { u32(baseTime shr 32); u32(baseTime) }
        // Flags select data offset, duration and size, and for video also sample flags and
        // composition offset. Version 1 makes those offsets signed.
        out.full(
            "trun",
            if (video) 1 else 0,
            0x000001 or 0x000100 or 0x000200 or if (video) 0x000C00 else 0,
            TrunBody(dataOffset, samples, video)
        )
    }
}
