/*
 * Builds the moov body for one video track by re-entering itself one level deeper. classId 0
 * writes moov contents, 6 trak, 5 mdia, 4 minf, 3 stbl, 2 stsd and 1 the visual sample entry. The
 * secondary constructor only reorders the parameters. The sample entry ends with a child box of
 * config.boxType, and stsd holds it under config.fourcc.
 */
package com.example.beam.mobile.cast

class VideoMoovBody(
    private val config: VideoConfig,
    private val width: Int,
    private val height: Int,
    private val classId: Int,
) : (Box) -> Unit {
    constructor(
        width: Int,
        height: Int,
        config: VideoConfig,
        classId: Int,
    ) : this(config, width, height, classId)

    override fun invoke(p1: Box) {
        when (classId) {
            0 -> { p1.full("mvhd", 0, 0, p1.mvhd)
                p1.box("trak", VideoMoovBody(width, height, config, 6))
                p1.box("mvex", p1.trex)
            }
            1 -> {
                // Six reserved bytes, then data_reference_index 1.
                p1.zeros(6)
                p1.u16(1)
                // Pre-defined and reserved fields of the visual sample entry.
                p1.zeros(16)
                p1.u16(width)
                p1.u16(height)
                // Horizontal and vertical resolution, 72 dpi in 16.16.
                p1.u32(0x48_0000L)
                p1.u32(0x48_0000L)
                p1.u32(0)
                // One frame per sample, then a 32-byte compressor name left empty.
                p1.u16(1)
                p1.zeros(32)
                // Depth 0x18 (24), then pre_defined -1.
                p1.u16(0x18)
                p1.u16(0xffff)
                p1.box(config.boxType) { bytes(config.box) }
            }
            2 -> {
                p1.u32(1)
                p1.box(config.fourcc, VideoMoovBody(width, height, config, 1))
            }
            3 -> {
                p1.full("stsd", 0, 0, VideoMoovBody(config, width, height, 2))
                // Empty sample tables, because samples arrive in fragments.
                p1.emptyTables()
            }
            4 -> {
                // vmhd flags must be 1.
                p1.full("vmhd", 0, 0x000001, p1.zeros8)
                p1.box("dinf", p1.dinf)
                p1.box("stbl", VideoMoovBody(config, width, height, 3))
            }
            5 -> {
                p1.full("mdhd", 0, 0) { NumberBody(90000, 0).invoke(this) }
                p1.full("hdlr", 0, 0, p1.hdlr("vide", "VideoHandler"))
                p1.box("minf", VideoMoovBody(config, width, height, 4))
            }
            else -> {
                // tkhd flags 3 mark the track enabled and in the movie.
                p1.full("tkhd", 0, 3, VideoTkhdBody(width, height))
                p1.box("mdia", VideoMoovBody(config, width, height, 5))
            }
        }
    }
}
