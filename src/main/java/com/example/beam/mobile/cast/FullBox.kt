/*
 * Writes a payload prefix into a Box, then runs the caller's body. classId 0 writes the FullBox
 * version and flags header; any other value writes an audio sample entry header.
 */
package com.example.beam.mobile.cast

class FullBox(
    private val version: Int,
    private val flags: Int,
    private val classId: Int,
    private val body: Box.() -> Unit
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        when (classId) {
            // byte0 = version, byte1..3 = flags
            0 -> {
                p1.u8(version)
                p1.u8(flags shr 16)
                p1.u8(flags shr 8)
                p1.u8(flags)
                body(p1)
            }

            // audio sample entry: version carries the channel count, flags the sample rate
            else -> {
                p1.zeros(6)
                p1.u16(1)
                p1.zeros(8)
                p1.u16(version)
                p1.u16(16)
                p1.u16(0)
                p1.u16(0)
                // The sample rate is stored as 16.16 fixed point, so 48000 is written as 48000 shl
                // 16.
                p1.u32(flags.toLong() shl 16)
                body(p1)
            }
        }
    }
}
