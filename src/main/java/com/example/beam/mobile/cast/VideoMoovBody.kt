/*
 * Builds the moov body for one video track by re-entering itself one level deeper. Part 0
 * writes moov contents, 6 trak, 5 mdia, 4 minf, 3 stbl, 2 stsd and 1 the visual sample entry. The
 * secondary constructor only reorders the parameters. The sample entry ends with a child box of
 * config.boxType, and stsd holds it under config.fourcc.
 */
package com.example.beam.mobile.cast

class VideoMoovBody(
    private val config: VideoConfig,
    private val width: Int,
    private val height: Int,
    private val part: Int,
) : (Box) -> Unit {
    constructor(
        width: Int,
        height: Int,
        config: VideoConfig,
        part: Int,
    ) : this(config, width, height, part)

    override fun invoke(out: Box) {
        when (part) {
            0 -> { out.full("mvhd", 0, 0, out.mvhd)
                out.box("trak", VideoMoovBody(width, height, config, 6))
                out.box("mvex", out.trex)
            }
            1 -> {
                // Six reserved bytes, then data_reference_index 1.
                out.zeros(6)
                out.u16(1)
                // Pre-defined and reserved fields of the visual sample entry.
                out.zeros(16)
                out.u16(width)
                out.u16(height)
                // Horizontal and vertical resolution, 72 dpi in 16.16.
                out.u32(0x48_0000L)
                out.u32(0x48_0000L)
                out.u32(0)
                // One frame per sample, then a 32-byte compressor name left empty.
                out.u16(1)
                out.zeros(32)
                // Depth 0x18 (24), then pre_defined -1.
                out.u16(0x18)
                out.u16(0xffff)
                out.box(config.boxType) { bytes(config.box) }
            }
            2 -> {
                out.u32(1)
                out.box(config.fourcc, VideoMoovBody(width, height, config, 1))
            }
            3 -> {
                out.full("stsd", 0, 0, VideoMoovBody(config, width, height, 2))
                // Empty sample tables, because samples arrive in fragments.
                out.emptyTables()
            }
            4 -> {
                // vmhd flags must be 1.
                out.full("vmhd", 0, 0x000001, out.zeros8)
                out.box("dinf", out.dinf)
                out.box("stbl", VideoMoovBody(config, width, height, 3))
            }
            5 -> {
                out.full("mdhd", 0, 0) { NumberBody(90000, 0).invoke(this) }
                out.full("hdlr", 0, 0, out.hdlr("vide", "VideoHandler"))
                out.box("minf", VideoMoovBody(config, width, height, 4))
            }
            else -> {
                // tkhd flags 3 mark the track enabled and in the movie.
                out.full("tkhd", 0, 3, VideoTkhdBody(width, height))
                out.box("mdia", VideoMoovBody(config, width, height, 5))
            }
        }
    }
}
