/*
 * Stand-in for a DLNA TV (a UPnP AV MediaRenderer), so the app's casting (cast/CastManager.kt
 * startDlna and pollDlna, through its Dlna client) has a TV to talk to here. It shows nothing: it
 * keeps the transport state a TV reports, fetches the phone's URL on Play, and lets the position run
 * with the clock.
 *
 * - GET /description.xml: the device description (deviceType MediaRenderer:1, friendlyName,
 *   manufacturer, modelName, UDN, and the AVTransport:1 and ConnectionManager:1 services with
 *   controlURL /AVTransport/control and /ConnectionManager/control).
 * - Beam receiver marker: when started as one (beamReceiver, --beam-receiver), the description's
 *   <manufacturer> is exactly "Beam"; any other TV names another maker. The app's Dlna client sets
 *   Renderer.beamReceiver from it.
 * - SOAP (POST to a controlURL, SOAPACTION "<serviceType>#<Action>"): AVTransport SetAVTransportURI,
 *   Play, Pause, Stop, Seek (REL_TIME), GetTransportInfo, GetPositionInfo; ConnectionManager
 *   GetProtocolInfo. Anything else is a UPnP SOAP fault (HTTP 500, UPnPError errorCode).
 * - SSDP (startSsdp): answers M-SEARCH for the MediaRenderer type and ssdp:all on
 *   239.255.255.250:1900. Only for the network namespace of ../shared/android-build.md point 7;
 *   main starts it only when no network but lo is up.
 * - host: the address it serves on and names in its LOCATION (loopback unless told). A phone never
 *   reaches a TV on the TV's loopback, so a cast to it needs this machine's address on a network
 *   (the tests find one; the README's namespace run puts one on lo).
 */
package dlnatv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.URL
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

private const val MR = "urn:schemas-upnp-org:device:MediaRenderer:1"
private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
private const val CM = "urn:schemas-upnp-org:service:ConnectionManager:1"

/** A UPnP error answered as a SOAP fault. */
private class Fault(val code: Int, val text: String) : Exception(text)

class DlnaTv(
    val name: String = "Living Room TV",
    val model: String = "Stand-in DLNA TV",
    val sink: String = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*",
    val beamReceiver: Boolean = false,
    val port: Int = 0,
    val host: String = InetAddress.getLoopbackAddress().hostAddress,
) {
    private var http: HttpServer? = null
    private var ssdp: MulticastSocket? = null
    private val udn = "uuid:" + UUID.nameUUIDFromBytes("dlnatv:$name".toByteArray())

    val base: String get() = "http://${if (':' in host) "[$host]" else host}:${http!!.address.port}"
    val location: String get() = "$base/description.xml"

    // The transport, guarded by this object. posMs is the position at `since` (System.nanoTime)
    // while PLAYING; each SetAVTransportURI, Play and Stop bumps `generation` so a late fetch is
    // dropped.
    private var current = "NO_MEDIA_PRESENT"
    private var status = "OK"
    private var posMs = 0L
    private var since = 0L
    private var durMs = 0L
    private var generation = 0
    var uri = ""; private set
    var didl = ""; private set
    val state: String get() = synchronized(this) { tick(); current }

    fun start(): DlnaTv {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0)
        s.createContext("/description.xml") { ex -> reply(ex, 200, description(), "text/xml; charset=\"utf-8\"") }
        s.createContext("/AVTransport/control") { ex -> soap(ex, AVT) }
        s.createContext("/ConnectionManager/control") { ex -> soap(ex, CM) }
        s.start()
        http = s
        return this
    }

    fun startSsdp() {
        val sock = MulticastSocket(1900)
        sock.joinGroup(InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null)
        ssdp = sock
        thread(isDaemon = true, name = "dlnatv-ssdp") {
            val buf = ByteArray(2048)
            while (!sock.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { sock.receive(p) } catch (_: Exception) { break }
                val lines = String(p.data, 0, p.length, Charsets.ISO_8859_1).split("\r\n")
                if (!lines[0].startsWith("M-SEARCH")) continue
                val st = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substring(3)?.trim()
                if (st != MR && st != "ssdp:all") continue
                val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                    "SERVER: Linux/1.0 UPnP/1.0 DlnaTv/1.0\r\nST: $MR\r\nUSN: $udn::$MR\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
                runCatching { sock.send(DatagramPacket(answer, answer.size, p.socketAddress)) }
            }
        }
    }

    fun stop() {
        synchronized(this) { generation++ }
        ssdp?.close()
        http?.stop(0)
    }

    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$MR</deviceType><friendlyName>${esc(name)}</friendlyName>
<manufacturer>${if (beamReceiver) "Beam" else "Stand-in"}</manufacturer><modelName>${esc(model)}</modelName><UDN>$udn</UDN>
<serviceList>
<service><serviceType>$AVT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>
<service><serviceType>$CM</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/ConnectionManager/scpd.xml</SCPDURL><controlURL>/ConnectionManager/control</controlURL><eventSubURL>/ConnectionManager/event</eventSubURL></service>
</serviceList></device></root>
"""

    private fun soap(ex: HttpExchange, service: String) {
        val (code, body) = try {
            val call = parse(ex.requestBody.readBytes())?.documentElement
                ?.let { children(it).firstOrNull { e -> e.localName == "Body" } }
                ?.let { children(it).firstOrNull() }
                ?: throw Fault(401, "Invalid Action")
            val action = call.localName
            val header = ex.requestHeaders.getFirst("SOAPACTION")?.trim('"', ' ')
            if (ex.requestMethod != "POST" || call.namespaceURI != service || (header != null && header != "$service#$action")) {
                throw Fault(401, "Invalid Action")
            }
            val out = act(service, action, children(call).associate { it.localName to it.textContent })
            200 to "<u:${action}Response xmlns:u=\"$service\">" +
                out.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" } + "</u:${action}Response>"
        } catch (f: Fault) {
            500 to "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${f.code}</errorCode>" +
                "<errorDescription>${f.text}</errorDescription></UPnPError></detail></s:Fault>"
        }
        reply(
            ex, code,
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>\n",
            "text/xml; charset=\"utf-8\"",
        )
    }

    private fun act(service: String, action: String, a: Map<String, String>): List<Pair<String, String>> = synchronized(this) {
        fun arg(n: String) = a[n] ?: throw Fault(402, "Invalid Args")
        if (service == CM) {
            if (action != "GetProtocolInfo") throw Fault(401, "Invalid Action")
            return listOf("Source" to "", "Sink" to sink)
        }
        if (arg("InstanceID") != "0") throw Fault(718, "Invalid InstanceID")
        tick()
        when (action) {
            "SetAVTransportURI" -> {
                val u = arg("CurrentURI").trim()
                val meta = arg("CurrentURIMetaData")
                if (u.isEmpty()) throw Fault(402, "Invalid Args")
                // The type is the DIDL res protocolInfo's; without DIDL the TV takes the URI as it is.
                val res = if (meta.isBlank()) null else parse(meta.toByteArray())?.getElementsByTagNameNS("*", "res")?.item(0) as? Element
                if (meta.isNotBlank() && res == null) throw Fault(402, "Invalid Args")
                if (res != null && !accepts(res.getAttribute("protocolInfo"))) throw Fault(714, "Illegal MIME-type")
                generation++
                uri = u
                didl = meta
                durMs = res?.getAttribute("duration")?.let { ms(it) } ?: 0
                posMs = 0
                current = "STOPPED"
                status = "OK"
                println("DLNA TV $name: URI $u")
            }
            "Play" -> {
                if (arg("Speed") != "1") throw Fault(402, "Invalid Args")
                when (current) {
                    "PAUSED_PLAYBACK" -> { current = "PLAYING"; since = System.nanoTime() }
                    "STOPPED" -> {
                        current = "TRANSITIONING"
                        status = "OK"
                        val g = ++generation
                        val u = uri
                        thread(isDaemon = true, name = "dlnatv-fetch") { fetched(g, fetch(u)) }
                    }
                    "PLAYING", "TRANSITIONING" -> {}
                    else -> throw Fault(701, "Transition not available")
                }
            }
            "Pause" -> {
                if (current != "PLAYING") throw Fault(701, "Transition not available")
                current = "PAUSED_PLAYBACK"
            }
            "Stop" -> {
                generation++
                if (current != "NO_MEDIA_PRESENT") current = "STOPPED"
                posMs = 0
            }
            "Seek" -> {
                if (arg("Unit") != "REL_TIME") throw Fault(710, "Seek mode not supported")
                val t = ms(arg("Target")) ?: throw Fault(711, "Illegal seek target")
                if (current == "NO_MEDIA_PRESENT") throw Fault(701, "Transition not available")
                if (durMs > 0 && t > durMs) throw Fault(711, "Illegal seek target")
                posMs = t
                since = System.nanoTime()
                println("DLNA TV $name: seek to ${hms(t)}")
            }
            "GetTransportInfo" -> return listOf("CurrentTransportState" to current, "CurrentTransportStatus" to status, "CurrentSpeed" to "1")
            "GetPositionInfo" -> return listOf(
                "Track" to if (uri.isEmpty()) "0" else "1", "TrackDuration" to hms(durMs), "TrackMetaData" to didl,
                "TrackURI" to uri, "RelTime" to hms(posMs), "AbsTime" to hms(posMs),
                "RelCount" to "2147483647", "AbsCount" to "2147483647",
            )
            else -> throw Fault(401, "Invalid Action")
        }
        if (action != "SetAVTransportURI" && action != "Seek") println("DLNA TV $name: $action, now $current")
        emptyList()
    }

    /** Moves a playing position on with the clock; at the end of the track the transport stops. */
    private fun tick() {
        if (current != "PLAYING") return
        val ms = (System.nanoTime() - since) / 1_000_000
        posMs += ms
        since += ms * 1_000_000
        if (durMs in 1..posMs) {
            current = "STOPPED"
            posMs = 0
            generation++
            println("DLNA TV $name: end of track, now STOPPED")
        }
    }

    /** A protocolInfo is taken when a Sink entry has its protocol and content type, or "*" there. */
    private fun accepts(info: String): Boolean {
        val p = info.split(':')
        if (p.size < 4) return false
        return sink.split(',').map { it.trim().split(':') }.any { s ->
            s.size >= 4 && (s[0] == "*" || s[0] == p[0]) && (s[2] == "*" || s[2].equals(p[2], ignoreCase = true))
        }
    }

    /** Plays the URI as a TV starts to: a GET of its first bytes with a Range header; -1 for no answer. */
    private fun fetch(u: String): Int = try {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10000
        c.setRequestProperty("Range", "bytes=0-")
        try {
            val code = c.responseCode
            if (code in 200..299) c.inputStream.use { it.read(ByteArray(65536)) }
            code
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) {
        -1
    }

    private fun fetched(g: Int, code: Int) = synchronized(this) {
        if (g != generation) return
        println("DLNA TV $name: GET $uri: ${if (code < 0) "no answer" else code}")
        if (code in 200..299) {
            current = "PLAYING"
            since = System.nanoTime()
        } else {
            current = "STOPPED"
            status = "ERROR_OCCURRED"
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parse(xml: ByteArray): Document? = runCatching {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(xml.inputStream())
    }.getOrNull()

    private fun children(e: Element): List<Element> =
        (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** "H:MM:SS" from milliseconds. */
    private fun hms(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    /** Milliseconds from "H:MM:SS" with an optional ".fff" fraction; null when it isn't one. */
    private fun ms(t: String): Long? {
        val p = t.trim().split(':')
        if (p.size != 3) return null
        val h = p[0].toLongOrNull() ?: return null
        val m = p[1].toLongOrNull() ?: return null
        val s = p[2].toDoubleOrNull() ?: return null
        return h * 3_600_000 + m * 60_000 + (s * 1000).toLong()
    }
}

/** Starts the stand-in DLNA TV: --name --model --sink --beam-receiver --port --host (README). */
fun main(args: Array<String>) {
    val o = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val key = args[i++]
        o[key] = if (key == "--beam-receiver") "" else args.getOrElse(i++) { "" }
    }
    val d = DlnaTv()
    val tv = DlnaTv(
        o["--name"] ?: d.name, o["--model"] ?: d.model, o["--sink"] ?: d.sink,
        "--beam-receiver" in o, o["--port"]?.toInt() ?: 0, o["--host"] ?: d.host,
    ).start()
    // SSDP answers only inside a namespace where lo is the one network up (android-build.md point 7).
    val lan = NetworkInterface.getNetworkInterfaces().asSequence().any { it.isUp && !it.isLoopback }
    if (!lan) tv.startSsdp()
    println("Stand-in DLNA TV \"${tv.name}\" at ${tv.location}" + if (lan) " (no SSDP: a network other than lo is up)" else ", answering SSDP")
    Thread.currentThread().join()
}
