package com.example.beam.mobile.cast

import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// What the cast tests share.

/** Runs the main looper (where CastManager's coroutines and the stand-in Chromecast run) until [done], for up to 20 s. */
internal fun awaitMain(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(25)
    }
}

/** The history entry for [key] of the Beam TV at [base], as the app reads it. */
internal fun history(base: String, key: String): JSONObject? {
    val items = JSONObject(URL("$base/history.json").readText()).getJSONArray("items")
    return (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.getString("key") == key }
}

/** An EBML element with an 8-byte size. */
internal fun el(id: Int, vararg body: ByteArray): ByteArray {
    val data = body.fold(ByteArray(0)) { a, b -> a + b }
    val n = (39 - Integer.numberOfLeadingZeros(id)) / 8
    return ByteArray(n) { (id shr 8 * (n - 1 - it)).toByte() } + 1 + ByteArray(7) { (data.size.toLong() shr 8 * (6 - it)).toByte() } + data
}

internal fun uint(id: Int, v: Int) = el(id, ByteBuffer.allocate(4).putInt(v).array())

internal fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/**
 * This machine's own address on a network, where the stand-in DLNA TV serves and the TV reaches the
 * phone's server, as on a LAN: the app never casts over loopback (localAddressFor). Only root can give
 * a machine that has just lo such an address (README: the namespace run puts one on lo), so the tests
 * look for one at run time.
 */
internal fun lanAddress(): String = NetworkInterface.getNetworkInterfaces().asSequence()
    .filter { it.isUp }.flatMap { it.inetAddresses.asSequence() }
    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
    .sortedBy { it !is Inet4Address }
    .map { it.hostAddress!!.substringBefore('%') }
    .firstOrNull { localAddressFor(it) == it }
    ?: throw AssertionError("needs an address of this machine that is not loopback (README: ip addr add <private address>/24 dev lo)")
