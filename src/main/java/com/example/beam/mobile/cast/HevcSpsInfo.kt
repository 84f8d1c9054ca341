package com.example.beam.mobile.cast

/**
 * What an hvcC record takes from an HEVC SPS: the 12 profile, tier and level bytes, the number of
 * temporal layers, the nesting flag, the chroma format and the bit depths minus 8.
 */
class HevcSpsInfo(
    val ptl: ByteArray,
    val subLayers: Int,
    val nested: Boolean,
    val chroma: Int,
    val bitDepthLuma: Int,
    val bitDepthChroma: Int,
)
