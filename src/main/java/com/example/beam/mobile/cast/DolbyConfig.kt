package com.example.beam.mobile.cast

/**
 * The sample entry for copied AC-3 or E-AC-3 audio: its FourCC, the type and body of its
 * configuration box (dac3 or dec3), the HLS codecs string, the channel count and the samples in
 * one frame.
 */
class DolbyConfig(
    val fourcc: String,
    val boxType: String,
    val box: ByteArray,
    val codecs: String,
    val channels: Int,
    val frameSamples: Long,
)
