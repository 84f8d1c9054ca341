/*
 * Stops a renderer by passing it to Dlna.stop and returning that call's result.
 */
package com.example.beam.mobile.cast

suspend fun stopRenderer(r: Renderer) = Dlna.stop(r)
