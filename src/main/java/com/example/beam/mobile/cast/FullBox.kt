/*
 * Writes a payload prefix into a Box, then runs the caller's body. Kind 0 writes the FullBox
 * version and flags header; any other value writes an audio sample entry header.
 */
package com.example.beam.mobile.cast

class FullBox(
    private val version: Int,
    private val flags: Int,
    private val kind: Int,
    private val body: Box.() -> Unit
) : (Box) -> Unit {
    override fun invoke(out: Box) {
        when (kind) {
            // byte0 = version, byte1..3 = flags
            0 -> {
                out.u8(version)
                out.u8(flags shr 16)
                out.u8(flags shr 8)
                out.u8(flags)
                body(out)
            }

            // audio sample entry: version carries the channel count, flags the sample rate
            else -> {
                out.zeros(6)
                out.u16(1)
                out.zeros(8)
                out.u16(version)
                out.u16(16)
                out.u16(0)
                out.u16(0)
                // The sample rate is stored as 16.16 fixed point, so 48000 is written as 48000 shl
                // 16.
                out.u32(flags.toLong() shl 16)
                body(out)
            }
        }
    }
}
