/*
 * Flips renderer playback: it pauses when playing is true and otherwise calls Dlna.play.
 */
package com.example.beam.mobile.cast

internal class DlnaToggle(private val playing: Boolean, private val renderer: Renderer) {
    suspend operator fun invoke() {
        if (playing) Dlna.pause(renderer) else Dlna.play(renderer)
    }
}
