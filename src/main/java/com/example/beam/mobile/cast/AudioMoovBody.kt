/*
 * Builds the moov body for one audio track by re-entering itself one nesting level deeper. Part
 * 0 writes moov contents, 5 trak, 4 mdia, 3 minf, 2 stbl and 1 the stsd body. The secondary
 * constructor only swaps the first two parameters.
 */
package com.example.beam.mobile.cast

class AudioMoovBody(
    private val fourcc: String,
    private val sampleRate: Int,
    private val channels: Int,
    private val config: (Box) -> Unit,
    private val part: Int,
) : (Box) -> Unit {
    constructor(
        sampleRate: Int,
        fourcc: String,
        channels: Int,
        config: (Box) -> Unit,
        part: Int,
    ) : this(fourcc, sampleRate, channels, config, part)

    override fun invoke(out: Box) {
        when (part) {
            0 -> {
                out.full("mvhd", 0, 0, out.mvhd)
                out.box("trak", AudioMoovBody(fourcc, sampleRate, channels, config, 5))
                out.box("mvex", out.trex)
            }
            1 -> {
                // stsd entry count: one sample entry.
                out.u32(1)
                out.box(fourcc, FullBox(channels, sampleRate, 1, config))
            }
            2 -> {
                out.full("stsd", 0, 0, AudioMoovBody(fourcc, sampleRate, channels, config, 1))
                // stbl also needs the sample tables, written empty because samples arrive in
                // fragments.
                out.emptyTables()
            }
            3 -> {
                out.full("smhd", 0, 0, out.zeroPair)
                out.box("dinf", out.dinf)
                out.box("stbl", AudioMoovBody(fourcc, sampleRate, channels, config, 2))
            }
            4 -> {
                out.full("mdhd", 0, 0) { NumberBody(sampleRate, 0).invoke(this) }
                out.full("hdlr", 0, 0, out.hdlr("soun", "SoundHandler"))
                out.box("minf", AudioMoovBody(fourcc, sampleRate, channels, config, 3))
            }
            else -> {
                // tkhd flags 3 mark the track enabled and in the movie.
                out.full("tkhd", 0, 3, out.tkhd)
                out.box("mdia", AudioMoovBody(sampleRate, fourcc, channels, config, 4))
            }
        }
    }
}
