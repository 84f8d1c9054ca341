/*
 * Writes the tkhd version 0 body: zero times, track ID 1, zero duration, layer, group, volume,
 * matrix, then the width and height.
 */
package com.example.beam.mobile.cast

class VideoTkhdBody(
    private val width: Int,
    private val height: Int,
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        p1.u32(0)
        p1.u32(0)
        p1.u32(1)
        p1.u32(0)
        p1.u32(0)
        p1.zeros(8)
        p1.u16(0)
        p1.u16(0)
        p1.u16(0)
        p1.u16(0)
        p1.matrix()
        // Width and height are 16.16 fixed point, so 1920 becomes 0x07800000.
        p1.u32(width.toLong() shl 16)
        p1.u32(height.toLong() shl 16)
    }
}
