/*
 * What the casting UI shows: the devices in the picker (CastDeviceItem), and the cast in progress
 * (CastNow) with its phase.
 */
package com.example.beam.mobile.cast

/**
 * One TV in the picker. A Chromecast's id is "cast:" and its route id; a DLNA TV's is its UDN.
 * detail is the model line under the name; live is true for a device found by the current search.
 */
data class CastDeviceItem(
    val id: String,
    val name: String,
    val detail: String,
    val live: Boolean,
) {
    val isGoogleCast: Boolean get() = id.startsWith("cast:")
}

enum class CastPhase { PREPARING, BUFFERING, PLAYING, PAUSED }

/** The cast in progress: device and title names, phase, and position and duration in ms. */
data class CastNow(
    val device: String,
    val title: String,
    val phase: CastPhase,
    val posMs: Long,
    val durMs: Long,
)
