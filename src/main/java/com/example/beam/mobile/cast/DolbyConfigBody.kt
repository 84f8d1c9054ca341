/*
 * Writes the Dolby config: classId 0 opens a box of config.boxType, and the inner call writes
 * config.box as its raw body.
 */
package com.example.beam.mobile.cast

class DolbyConfigBody(
    private val config: DolbyConfig,
    private val classId: Int,
) : (Box) -> Unit {
    override fun invoke(p1: Box) {
        when (classId) {
            0 -> { p1.box(config.boxType, DolbyConfigBody(config, 1)) }
            else -> { p1.bytes(config.box) }
        }
    }
}
