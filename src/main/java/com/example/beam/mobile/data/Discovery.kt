/*
 * Finds Beam TVs on the local network in two phases on the IO dispatcher. First it holds a Wi-Fi
 * multicast lock, sends an SSDP search and collects replies until the deadline passes. It stores
 * them in the shared found map, keyed by base URL. Then it fetches each stored LOCATION to read a
 * display name. The lock is always released before the name fetches start.
 */
package com.example.beam.mobile.data

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.LinkedHashMap

/**
 * Find Beam TVs on the local network.
 *
 * Sends an SSDP multicast M-SEARCH for a MediaServer and keeps only the answers whose
 * SERVER header carries the "Beam/" token. The TV's base URL is taken from the host and
 * port of its SSDP LOCATION URL; the display name comes from the device description.
 */
object Discovery {
    suspend fun find(context: Context, timeoutMs: Long): List<FoundTv> = withContext(Dispatchers.IO) {
        // Insertion order keeps TVs in first-reply order, and putIfAbsent means a TV answering
        // both searches keeps its first LOCATION.
        val found = LinkedHashMap<String, String>() // baseUrl -> LOCATION (for the name fetch)
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // If the lock cannot be created or acquired, this is null and the search still runs.
        // Without reference counting, one release frees it.
        val multicastLock = runCatching {
            wifi?.createMulticastLock("beam-ssdp")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 300
                // The search request and the replies are handled as ISO-8859-1.
                val msearch = (
                    "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\n" +
                        "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n" +
                        "\r\n"
                    ).toByteArray(Charsets.ISO_8859_1)
                val group = InetAddress.getByName("239.255.255.250")
                // Send twice in case a packet is lost.
                repeat(2) {
                    socket.send(DatagramPacket(msearch, msearch.size, group, 1900))
                }

                val buf = ByteArray(2048)
                // With a timeoutMs of zero or less the loop never runs, so only the two sends
                // happen.
                val deadline = SystemClock.elapsedRealtime() + timeoutMs
                while (SystemClock.elapsedRealtime() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        // The 300 ms socket timeout wakes receive regularly, so the loop can
                        // overrun the deadline by up to about 300 ms.
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue // re-check the deadline and keep waiting
                    }
                    // The buffer is reused for every packet, and a reply longer than 2048 bytes is
                    // cut off.
                    val text = String(packet.data, 0, packet.length, Charsets.ISO_8859_1)
                    val headers = text.lineSequence().mapNotNull { line ->
                        val idx = line.indexOf(':')
                        // Names are uppercased so "Server:" matches "SERVER". A line with no
                        // colon, such as the status line, is dropped. For a repeated header, toMap
                        // keeps the last one.
                        if (idx <= 0) null else line.substring(0, idx).trim().uppercase() to line.substring(idx + 1).trim()
                    }.toMap()
                    // Only a real Beam answer: the literal "Beam/" version token.
                    val server = headers["SERVER"] ?: continue
                    if (!server.contains("Beam/")) continue
                    val location = headers["LOCATION"] ?: continue
                    val loc = runCatching { URL(location) }.getOrNull() ?: continue
                    // The base host:port comes from the LOCATION (default 8091 without a port).
                    val port = if (loc.port > 0) loc.port else 8091
                    found.putIfAbsent("http://${loc.host}:$port", location)
                }
            }
        } catch (_: Exception) {
            // Socket failure: keep whatever was found so far.
        } finally {
            // Because this runs in finally, the lock is freed even when the socket fails or the
            // coroutine is cancelled.
            runCatching { multicastLock?.release() }
        }

        // Pull <friendlyName> from each device-description XML, best-effort.
        found.map { (base, location) ->
            val name = runCatching {
                // Fetches run one after another, each waiting up to 2 s to connect and 2 s to
                // read. Any failure just leaves the name null.
                val conn = URL(location).openConnection() as HttpURLConnection
                conn.connectTimeout = 2000
                conn.readTimeout = 2000
                try {
                    // The regex takes the first match, and its dot does not cross line breaks.
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        .let { xml -> Regex("<friendlyName>(.*?)</friendlyName>").find(xml)?.groupValues?.get(1)?.trim() }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            FoundTv(base, name ?: "Beam TV")
        }
    }
}
