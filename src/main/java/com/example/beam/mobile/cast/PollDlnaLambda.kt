/*
 * Defers CastManager.pollDlna for an active session, a renderer and a start offset.
 */
package com.example.beam.mobile.cast

private class PollDlnaLambda(
    private val active: CastManager.Active, private val renderer: Renderer, private val startMs: Long,
) {
    suspend operator fun invoke() = CastManager.pollDlna(active, renderer, startMs)
}
