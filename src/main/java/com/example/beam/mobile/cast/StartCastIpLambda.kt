/*
 * Defers looking up the local address used to reach a host.
 */
package com.example.beam.mobile.cast

internal class StartCastIpLambda(private val host: String) {
    suspend operator fun invoke() = Aac.localAddressFor(host)
}
