/*
 * The app's DLNA/UPnP client. startDiscovery sends SSDP searches for MediaRenderers under a Wi-Fi
 * multicast lock and reads each answer's LOCATION (its device description) into a Renderer: the
 * AVTransport and ConnectionManager control URLs, resolved against the LOCATION, their service
 * types, the host, and whether the device names Beam as its manufacturer (a Beam receiver). The
 * AVTransport and ConnectionManager calls are SOAP POSTs on the IO dispatcher; each gives false or
 * null when the TV doesn't answer or answers with a fault.
 */
package com.example.beam.mobile.cast

import android.content.Context
import android.net.wifi.WifiManager
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element

object Dlna {
    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:"
    private const val CM = "urn:schemas-upnp-org:service:ConnectionManager:"

    /** The renderers found by the current search, in the order they answered. */
    val devices = MutableStateFlow<List<Renderer>>(emptyList())

    /** Every renderer found since the app started, by device id. */
    val known = ConcurrentHashMap<String, Renderer>()

    /** The running search; CastManager starts it and the picker cancels it. */
    var job: Job? = null

    /** Searches until cancelled, sending an M-SEARCH every five seconds. */
    suspend fun startDiscovery(ctx: Context) = withContext(Dispatchers.IO) {
        devices.value = emptyList()
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = runCatching {
            wifi?.createMulticastLock("beam-dlna")?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        val seen = HashSet<String>()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 300
                val search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\nST: $RENDERER\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
                val group = InetAddress.getByName("239.255.255.250")
                val buf = ByteArray(2048)
                var sent = 0L
                while (true) {
                    ensureActive()
                    if (System.currentTimeMillis() - sent >= 5000) {
                        repeat(2) { socket.send(DatagramPacket(search, search.size, group, 1900)) }
                        sent = System.currentTimeMillis()
                    }
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val location = String(packet.data, 0, packet.length, Charsets.ISO_8859_1).lineSequence()
                        .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim() ?: continue
                    // Each LOCATION is described once per search.
                    if (!seen.add(location)) continue
                    val r = describe(location) ?: continue
                    known[r.item.id] = r
                    devices.update { list -> list.filter { it.item.id != r.item.id } + r }
                    CastLog.i("DLNA: found ${r.item.name} (${r.item.detail}) at ${r.host}")
                }
            }
        } catch (e: IOException) {
            CastLog.w("DLNA: search stopped", e)
        } finally {
            runCatching { lock?.release() }
        }
    }

    /** The renderer a device description describes, or null when it has no AVTransport. */
    fun describe(location: String): Renderer? = runCatching {
        val url = URL(location)
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 3000
        c.readTimeout = 3000
        val doc = try { c.inputStream.use { parse(it) } } finally { c.disconnect() }
        val device = doc.getElementsByTagNameNS("*", "device").item(0) as? Element ?: return null
        val services = doc.getElementsByTagNameNS("*", "service").let { list ->
            (0 until list.length).mapNotNull { list.item(it) as? Element }
        }
        val avt = services.firstOrNull { text(it, "serviceType").startsWith(AVT) } ?: return null
        val cm = services.firstOrNull { text(it, "serviceType").startsWith(CM) }
        // Control URLs are resolved against URLBase when the description gives one.
        val base = URL(url, text(doc.documentElement, "URLBase").ifEmpty { location })
        val name = text(device, "friendlyName").ifEmpty { url.host }
        val item = CastDeviceItem(
            id = text(device, "UDN").ifEmpty { location },
            name = name,
            detail = text(device, "modelName").ifEmpty { "DLNA" },
            live = true,
        )
        Renderer(
            item, url.host,
            URL(base, text(avt, "controlURL")).toString(), text(avt, "serviceType"),
            cm?.let { URL(base, text(it, "controlURL")).toString() } ?: "", cm?.let { text(it, "serviceType") } ?: "",
            text(device, "manufacturer") == "Beam",
        )
    }.onFailure { CastLog.w("DLNA: couldn't read $location", it) }.getOrNull()

    /** This phone's address on the network that faces [host]. */
    fun localAddress(host: String): String? = localAddressFor(host)

    /** The TV's Sink protocol list, or "" when it gives none. */
    suspend fun sink(r: Renderer): String =
        if (r.cm.isEmpty()) "" else soap(r.cm, r.cmType, "GetProtocolInfo", emptyList())?.let { value(it, "Sink") } ?: ""

    suspend fun stop(r: Renderer): Boolean = avt(r, "Stop") != null

    suspend fun setUri(r: Renderer, url: String, didl: String): Boolean =
        avt(r, "SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to didl) != null

    suspend fun play(r: Renderer): Boolean = avt(r, "Play", "Speed" to "1") != null

    suspend fun pause(r: Renderer): Boolean = avt(r, "Pause") != null

    suspend fun seek(r: Renderer, ms: Long): Boolean = avt(r, "Seek", "Unit" to "REL_TIME", "Target" to hms(ms)) != null

    /** CurrentTransportState, such as PLAYING or STOPPED; null when the TV doesn't answer. */
    suspend fun state(r: Renderer): String? = avt(r, "GetTransportInfo")?.let { value(it, "CurrentTransportState") }

    /** Position and duration in ms; 0 for a value the TV doesn't know. */
    suspend fun position(r: Renderer): Pair<Long, Long>? =
        avt(r, "GetPositionInfo")?.let { ms(value(it, "RelTime")) to ms(value(it, "TrackDuration")) }

    fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** "H:MM:SS": 3,725,000 ms gives "1:02:05". */
    fun hms(ms: Long): String =
        String.format(Locale.US, "%d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    /** ms from "H:MM:SS" with an optional fraction; 0 for anything else, such as NOT_IMPLEMENTED. */
    private fun ms(t: String?): Long {
        val p = t?.trim()?.split(':')?.takeIf { it.size == 3 } ?: return 0
        val s = p[2].toDoubleOrNull() ?: return 0
        return (p[0].toLongOrNull() ?: return 0) * 3_600_000 + (p[1].toLongOrNull() ?: return 0) * 60_000 + (s * 1000).toLong()
    }

    private suspend fun avt(r: Renderer, action: String, vararg args: Pair<String, String>): Document? =
        soap(r.avt, r.avtType, action, listOf("InstanceID" to "0") + args)

    /** Sends one SOAP action; the answer's document, or null on a fault or no answer. */
    private suspend fun soap(url: String, type: String, action: String, args: List<Pair<String, String>>): Document? =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$type\">" +
                    args.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" } + "</u:$action></s:Body></s:Envelope>"
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 3000
                    c.readTimeout = 5000
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                    c.setRequestProperty("SOAPACTION", "\"$type#$action\"")
                    c.outputStream.use { it.write(body.toByteArray()) }
                    if (c.responseCode != 200) {
                        val fault = c.errorStream?.use { parse(it) }?.let { value(it, "errorDescription") }
                        CastLog.w("DLNA $action: HTTP ${c.responseCode}${fault?.let { " $it" } ?: ""}")
                        null
                    } else {
                        c.inputStream.use { parse(it) }
                    }
                } finally {
                    c.disconnect()
                }
            }.onFailure { CastLog.w("DLNA $action: no answer", it) }.getOrNull()
        }

    private fun parse(input: InputStream): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(input)

    private fun value(doc: Document, name: String): String? =
        doc.getElementsByTagNameNS("*", name).item(0)?.textContent

    /** The text of [e]'s first descendant named [name], trimmed; "" when there is none. */
    private fun text(e: Element, name: String): String =
        e.getElementsByTagNameNS("*", name).item(0)?.textContent?.trim() ?: ""
}
