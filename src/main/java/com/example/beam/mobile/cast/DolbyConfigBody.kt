/*
 * Writes the Dolby config: part 0 opens a box of config.boxType, and the inner call writes
 * config.box as its raw body.
 */
package com.example.beam.mobile.cast

class DolbyConfigBody(
    private val config: DolbyConfig,
    private val part: Int,
) : (Box) -> Unit {
    override fun invoke(out: Box) {
        when (part) {
            0 -> { out.box(config.boxType, DolbyConfigBody(config, 1)) }
            else -> { out.bytes(config.box) }
        }
    }
}
