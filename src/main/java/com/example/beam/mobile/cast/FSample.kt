package com.example.beam.mobile.cast

/**
 * One sample of an fMP4 fragment: its bytes, its duration and composition offset in the track's
 * timescale, and whether it is a sync sample.
 */
class FSample(val data: ByteArray, val duration: Long, val cto: Long, val sync: Boolean)
