/*
 * Puts each renderer's own device item before the discovered devices, keeping both orders and any
 * duplicates.
 */
package com.example.beam.mobile.cast

/** The renderers' devices first, then the discovered ones. */
fun combineDevices(
    discovered: List<CastDeviceItem>,
    internal: List<Renderer>,
): List<CastDeviceItem> {
    return internal.map { it.item } + discovered
}
