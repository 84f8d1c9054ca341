/*
 * Writes the esds box for an AAC track. classId 0 opens the full box and re-enters with classId 1
 * to write the descriptor chain.
 */
package com.example.beam.mobile.cast

class EsdsBody(
    private val asc: ByteArray,
    private val bitrate: Int,
    private val classId: Int,
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        when (classId) {
            0 -> p1.full("esds", 0, 0, EsdsBody(asc, bitrate, 1))

            else -> {
                // ES descriptor
                p1.u8(3)
                // The ES body is 3 header bytes, 17 + asc bytes for the decoder config, 3 for SL
                // config: 23 + asc.size, so a 2-byte asc gives 25. All lengths are single bytes.
                p1.u8(asc.size + 23)
                p1.u16(1)
                p1.u8(0)
                // decoder config descriptor
                p1.u8(4)
                p1.u8(15 + asc.size)

                p1.u8(0x40) // MPEG-4 AAC
                p1.u8(0x15) // streamType 5 audio
                // These three zero bytes together form the 24-bit bufferSize.
                p1.u8(0)
                p1.u8(0)
                p1.u8(0) // bufferSize
                // Max bitrate and average bitrate, both set to bitrate.
                p1.u32(bitrate.toLong())
                p1.u32(bitrate.toLong())

                // decoder specific info
                p1.u8(5)
                p1.u8(asc.size)
                p1.bytes(asc)

                // SL config descriptor
                p1.u8(6)
                p1.u8(1)
                // SL config predefined value 2.
                p1.u8(2)
            }
        }
    }
}
