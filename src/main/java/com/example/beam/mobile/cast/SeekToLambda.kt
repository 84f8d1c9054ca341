/*
 * Defers seeking a renderer to a millisecond position until invoked.
 */
package com.example.beam.mobile.cast

internal class SeekToLambda(private val renderer: Renderer, private val ms: Long) {
    suspend operator fun invoke() { Dlna.seek(renderer, ms) }
}
