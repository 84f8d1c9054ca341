/*
 * Writes the tkhd version 0 body: zero times, track ID 1, zero duration, layer, group, volume,
 * matrix, then the width and height.
 */
package com.example.beam.mobile.cast

class VideoTkhdBody(
    private val width: Int,
    private val height: Int,
) : (Box) -> Unit {
    override fun invoke(out: Box) {
        out.u32(0)
        out.u32(0)
        out.u32(1)
        out.u32(0)
        out.u32(0)
        out.zeros(8)
        out.u16(0)
        out.u16(0)
        out.u16(0)
        out.u16(0)
        out.matrix()
        // Width and height are 16.16 fixed point, so 1920 becomes 0x07800000.
        out.u32(width.toLong() shl 16)
        out.u32(height.toLong() shl 16)
    }
}
