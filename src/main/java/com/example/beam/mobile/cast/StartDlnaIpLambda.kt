/*
 * Defers looking up the local address used to reach the renderer's host.
 */
package com.example.beam.mobile.cast

internal class StartDlnaIpLambda(private val renderer: Renderer) {
    suspend operator fun invoke() = Aac.localAddressFor(renderer.host)
}
