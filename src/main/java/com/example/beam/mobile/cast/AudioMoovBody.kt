/*
 * Builds the moov body for one audio track by re-entering itself one nesting level deeper. classId
 * 0 writes moov contents, 5 trak, 4 mdia, 3 minf, 2 stbl and 1 the stsd body. The secondary
 * constructor only swaps the first two parameters.
 */
package com.example.beam.mobile.cast

class AudioMoovBody(
    private val fourcc: String,
    private val sampleRate: Int,
    private val channels: Int,
    private val config: (Box) -> Unit,
    private val classId: Int,
) : (Box) -> Unit {
    constructor(
        sampleRate: Int,
        fourcc: String,
        channels: Int,
        config: (Box) -> Unit,
        classId: Int,
    ) : this(fourcc, sampleRate, channels, config, classId)

    override fun invoke(p1: Box) {
        when (classId) {
            0 -> {
                p1.full("mvhd", 0, 0, p1.mvhd)
                p1.box("trak", AudioMoovBody(fourcc, sampleRate, channels, config, 5))
                p1.box("mvex", p1.trex)
            }
            1 -> {
                // stsd entry count: one sample entry.
                p1.u32(1)
                p1.box(fourcc, FullBox(channels, sampleRate, 1, config))
            }
            2 -> {
                p1.full("stsd", 0, 0, AudioMoovBody(fourcc, sampleRate, channels, config, 1))
                // stbl also needs the sample tables, written empty because samples arrive in
                // fragments.
                p1.emptyTables()
            }
            3 -> {
                p1.full("smhd", 0, 0, p1.zeroPair)
                p1.box("dinf", p1.dinf)
                p1.box("stbl", AudioMoovBody(fourcc, sampleRate, channels, config, 2))
            }
            4 -> {
                p1.full("mdhd", 0, 0) { NumberBody(sampleRate, 0).invoke(this) }
                p1.full("hdlr", 0, 0, p1.hdlr("soun", "SoundHandler"))
                p1.box("minf", AudioMoovBody(fourcc, sampleRate, channels, config, 3))
            }
            else -> {
                // tkhd flags 3 mark the track enabled and in the movie.
                p1.full("tkhd", 0, 3, p1.tkhd)
                p1.box("mdia", AudioMoovBody(sampleRate, fourcc, channels, config, 4))
            }
        }
    }
}
