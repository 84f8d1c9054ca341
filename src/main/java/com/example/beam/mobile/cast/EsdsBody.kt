/*
 * Writes the esds box for an AAC track. Part 0 opens the full box and re-enters with part 1
 * to write the descriptor chain.
 */
package com.example.beam.mobile.cast

class EsdsBody(
    private val asc: ByteArray,
    private val bitrate: Int,
    private val part: Int,
) : (Box) -> Unit {
    override fun invoke(out: Box) {
        when (part) {
            0 -> out.full("esds", 0, 0, EsdsBody(asc, bitrate, 1))

            else -> {
                // ES descriptor
                out.u8(3)
                // The ES body is 3 header bytes, 17 + asc bytes for the decoder config, 3 for SL
                // config: 23 + asc.size, so a 2-byte asc gives 25. All lengths are single bytes.
                out.u8(asc.size + 23)
                out.u16(1)
                out.u8(0)
                // decoder config descriptor
                out.u8(4)
                out.u8(15 + asc.size)

                out.u8(0x40) // MPEG-4 AAC
                out.u8(0x15) // streamType 5 audio
                // These three zero bytes together form the 24-bit bufferSize.
                out.u8(0)
                out.u8(0)
                out.u8(0) // bufferSize
                // Max bitrate and average bitrate, both set to bitrate.
                out.u32(bitrate.toLong())
                out.u32(bitrate.toLong())

                // decoder specific info
                out.u8(5)
                out.u8(asc.size)
                out.bytes(asc)

                // SL config descriptor
                out.u8(6)
                out.u8(1)
                // SL config predefined value 2.
                out.u8(2)
            }
        }
    }
}
