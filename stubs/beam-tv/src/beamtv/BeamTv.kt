/*
 * Stand-in for the Beam TV (not the TV app itself), written from the phone app's own callers as
 * shared/beam-tv-api.md describes them. It serves a library folder (Library.kt) over HTTP on
 * 127.0.0.1: /library.json (404 while the "Web Dashboard" is off), /history.json, /stats.json,
 * POST /control, /s/<base64url key> (the file, with Range and HEAD), /a?u= and /art/ (placeholder
 * art), /description.xml; and with startSsdp() it answers an SSDP search for a MediaServer.
 * What the app changes (watched, progress, what is playing) lives in memory.
 */
package beamtv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class BeamTv(val library: File, val name: String = "Beam TV", val port: Int = 8091) {
    /** The TV's "Web Dashboard" setting: off, /library.json answers 404. */
    @Volatile var dashboard: Boolean = true

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var ssdp: MulticastSocket? = null
    private val uuid = UUID.nameUUIDFromBytes(name.toByteArray())

    /** "http://127.0.0.1:<bound port>", once started. */
    val base: String get() = "http://$HOST:${server!!.address.port}"

    private class Seen(var w: Boolean = false, var prog: Int = 0, var pos: Long = 0, var lp: Long = 0)
    private val seen = HashMap<String, Seen>()
    private fun seen(key: String) = seen.getOrPut(key) { Seen() }
    private val probes = HashMap<String, Probe>()
    private val art = ConcurrentHashMap<String, ByteArray>()

    /** What the TV plays: position [at] as of [since], advancing with the clock while playing. */
    private class Playback(val m: Playable, val durMs: Long, var at: Long) {
        var playing = true
        var since = now()
        fun pos() = minOf(durMs, at + if (playing) now() - since else 0)
        fun moveTo(ms: Long) { at = ms.coerceIn(0, durMs); since = now() }
    }
    private var playback: Playback? = null

    fun start(): BeamTv {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "beam-tv-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { x -> handle(x) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        ssdp?.close(); ssdp = null
        server?.stop(0); pool?.shutdownNow()
    }

    /** Answers M-SEARCH for a MediaServer on 239.255.255.250:1900 (run it in a network namespace). */
    fun startSsdp() {
        val sock = MulticastSocket(1900)
        sock.joinGroup(InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null)
        ssdp = sock
        thread(isDaemon = true, name = "beam-tv-ssdp") {
            val buf = ByteArray(2048)
            while (!sock.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { sock.receive(p) } catch (_: IOException) { break }
                val lines = String(p.data, 0, p.length, Charsets.ISO_8859_1).lines()
                if (!lines[0].startsWith("M-SEARCH")) continue
                val st = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substring(3)?.trim()
                if (st != MEDIA_SERVER && st != "ssdp:all") continue
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $base/description.xml\r\n" +
                    "SERVER: Linux UPnP/1.0 Beam/1.0\r\nST: $MEDIA_SERVER\r\nUSN: uuid:$uuid::$MEDIA_SERVER\r\n\r\n")
                    .toByteArray(Charsets.ISO_8859_1)
                runCatching { sock.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
            }
        }
    }

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.rawPath
            val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            when {
                path == "/library.json" && !dashboard -> send(x, 404, "text/plain", "Web Dashboard is off".toByteArray())
                path == "/library.json" -> json(x) { lib -> library(lib, q) }
                path == "/history.json" -> json(x) { lib -> history(lib) }
                path == "/stats.json" -> json(x) { stats() }
                path == "/control" && x.requestMethod == "POST" -> {
                    val body = runCatching { JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                    json(x) { lib -> if (body == null) refuse("Bad request") else control(lib, body) }
                }
                path.startsWith("/s/") -> stream(x, path.removePrefix("/s/"))
                path.startsWith("/art/") -> art(x, path)
                path == "/a" -> art(x, runCatching { URI(q["u"]).rawPath }.getOrNull() ?: "")
                path == "/description.xml" -> send(x, 200, "text/xml", description().toByteArray())
                else -> send(x, 404, "text/plain", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            runCatching { send(x, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            x.close()
        }
    }

    private fun json(x: HttpExchange, answer: (Lib) -> JSONObject) {
        val o = synchronized(this) { answer(scan(library)) }
        send(x, 200, "application/json; charset=utf-8", o.toString().toByteArray())
    }

    private fun send(x: HttpExchange, code: Int, type: String, body: ByteArray) {
        x.responseHeaders.set("Content-Type", type)
        if (x.requestMethod == "HEAD") {
            x.responseHeaders.set("Content-Length", body.size.toString())
            x.sendResponseHeaders(code, -1)
        } else {
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.write(body)
        }
    }

    // ── library.json ──

    private fun probe(f: File) = probes.getOrPut("${f.path}:${f.length()}:${f.lastModified()}") { beamtv.probe(f) }
    private fun artUrl(kind: String, key: String) = "$base/art/$kind/${b64(key)}.png"
    private fun backdrop(key: String, meta: JSONObject) = if (meta.optBoolean("backdrop", true)) artUrl("backdrop", key) else ""

    /** The fields a movie and a show share. */
    private fun title(key: String, t: String, y: String, meta: JSONObject, size: Long, file: File): JSONObject {
        val p = probe(file)
        val g = meta.opt("g")
        return JSONObject().put("key", key).put("t", t).put("y", y).put("src", src(meta)).put("size", size)
            .put("poster", artUrl("poster", key)).put("video", p.video).put("audio", p.audio)
            .put("g", if (g is JSONArray) (0 until g.length()).joinToString(", ", "[", "]") { g.opt(it).toString() } else g?.toString() ?: "[]")
            .put("imdb", meta.optDouble("imdb", -1.0)).put("rt", meta.optInt("rt", -1))
            .put("kids", meta.optBoolean("kids")).put("bd", backdrop(key, meta)).put("logo", artUrl("logo", key))
    }

    private fun library(lib: Lib, q: Map<String, String>): JSONObject {
        q["show"]?.let { key ->
            val eps = lib.shows.firstOrNull { it.key == key }?.eps.orEmpty().map { ep ->
                val st = seen(ep.key)
                JSONObject().put("key", ep.key).put("s", ep.s).put("e", ep.e).put("t", ep.t).put("size", ep.file.length())
                    .put("air", ep.show.meta.optJSONObject("air")?.optString(ep.code) ?: "")
                    .put("w", st.w).put("prog", st.prog).put("pos", st.pos)
            }
            return JSONObject().put("episodes", JSONArray(eps))
        }
        q["detail"]?.let { return detail(lib, it, q["ty"]) }
        val movies = lib.movies.map { m ->
            val st = seen(m.key)
            title(m.key, m.t, m.y, m.meta, m.file.length(), m.file)
                .put("w", st.w).put("prog", st.prog).put("lp", st.lp).put("pos", st.pos)
        }
        val shows = lib.shows.map { sh ->
            val states = sh.eps.map { seen(it.key) }
            title(sh.key, sh.t, sh.y, sh.meta, sh.eps.sumOf { it.file.length() }, sh.eps[0].file)
                .put("eps", sh.eps.size).put("next", next(sh)).put("we", states.count { it.w })
                .put("ip", states.any { !it.w && it.pos > 0 }).put("lp", states.maxOf { it.lp })
        }
        return JSONObject().put("movies", JSONArray(movies)).put("shows", JSONArray(shows))
    }

    /** The episode to watch next: the one in progress, else the first unwatched after the last played. */
    private fun next(sh: Show): String {
        val last = sh.eps.filter { seen(it.key).lp > 0 }.maxByOrNull { seen(it.key).lp }
        val from = if (last == null) 0 else sh.eps.indexOf(last) + if (seen(last.key).w) 1 else 0
        return sh.eps.drop(from).firstOrNull { !seen(it.key).w }?.key ?: ""
    }

    private fun detail(lib: Lib, key: String, ty: String?): JSONObject {
        val meta = (if (ty == "TV") lib.shows.firstOrNull { it.key == key }?.meta
            else lib.movies.firstOrNull { it.key == key }?.meta) ?: return JSONObject()
        val o = JSONObject()
        for (f in listOf("overview", "director", "writer", "awards", "rated", "released")) o.put(f, meta.optString(f))
        return o.put("meta", meta.optInt("meta", -1)).put("tr", meta.optDouble("tr", -1.0))
            .put("backdrop", backdrop(key, meta)).put("logo", artUrl("logo", key))
            .put("cast", meta.optJSONArray("cast") ?: JSONArray())
    }

    // ── history.json, stats.json ──

    private fun history(lib: Lib): JSONObject {
        fun item(key: String, t: String, sub: String, poster: String, meta: JSONObject, still: String): JSONObject {
            val st = seen(key)
            return JSONObject().put("key", key).put("t", t).put("sub", sub).put("poster", artUrl("poster", poster))
                .put("src", src(meta)).put("w", st.w).put("prog", st.prog).put("lp", st.lp).put("still", still)
        }
        val items = lib.movies.map { item(it.key, it.t, it.y, it.key, it.meta, "") } +
            lib.shows.flatMap { sh -> sh.eps.map { item(it.key, sh.t, "${it.code} · ${it.t}", sh.key, sh.meta, artUrl("still", it.key)) } }
        return JSONObject().put("items", JSONArray(items.filter { it.getLong("lp") > 0 }.sortedByDescending { it.getLong("lp") }))
    }

    private fun stats(): JSONObject {
        val o = JSONObject().put("dlnaEnabled", ssdp != null).put("device", JSONObject().put("model", "Beam TV stand-in"))
        playback?.let { p ->
            val pos = p.pos()
            val state = when { pos >= p.durMs -> "ended"; p.playing -> "playing"; else -> "paused" }
            o.put("playback", JSONObject().put("title", p.m.title).put("source", p.m.src).put("state", state)
                .put("posMs", pos).put("durMs", p.durMs))
        }
        return o
    }

    // ── control ──

    private fun refuse(err: String) = JSONObject().put("ok", false).put("err", err)

    private fun control(lib: Lib, b: JSONObject): JSONObject {
        val key = b.optString("key")
        val p = playback
        val err: String? = when (val action = b.optString("action")) {
            "play" -> lib.media(key).let { if (it == null) "No such title: $key" else { play(it); null } }
            "watched" -> if (lib.media(key) == null) "No such title: $key" else { mark(key, b.optBoolean("watched")); null }
            "watchedShow" -> lib.shows.firstOrNull { it.key == key }.let { sh ->
                if (sh == null) "No such show: $key" else { sh.eps.forEach { mark(it.key, b.optBoolean("watched")) }; null }
            }
            "progress" -> when {
                lib.media(key) == null -> "No such title: $key"
                b.optLong("durMs") <= 0 -> "No duration"
                else -> { record(key, b.optLong("posMs"), b.optLong("durMs"), b.optBoolean("watched")); null }
            }
            "toggle", "seek", "seekBy", "prev", "next", "stop" -> if (p == null) "Nothing is playing" else when (action) {
                "toggle" -> { p.moveTo(p.pos()); p.playing = !p.playing; null }
                "seek" -> { p.moveTo(b.optLong("ms")); null }
                "seekBy" -> { p.moveTo(p.pos() + b.optLong("ms")); null }
                "stop" -> { save(p); playback = null; null }
                else -> {
                    val ep = lib.episode(p.m.key)
                    val to = ep?.let { it.show.eps.getOrNull(it.show.eps.indexOf(it) + if (action == "next") 1 else -1) }
                    when {
                        to != null -> { play(lib.media(to.key)!!); null }
                        action == "prev" -> { p.moveTo(0); null }
                        else -> "Nothing after this"
                    }
                }
            }
            else -> "Unknown action: $action"
        }
        return if (err == null) JSONObject().put("ok", true) else refuse(err)
    }

    private fun play(m: Playable) {
        playback?.let(::save)
        val durMs = probe(m.file).durMs
        val st = seen(m.key)
        st.lp = now()
        playback = Playback(m, durMs, if (st.w || st.pos >= durMs) 0 else st.pos)
    }

    private fun save(p: Playback) = record(p.m.key, p.pos(), p.durMs, false)

    private fun record(key: String, posMs: Long, durMs: Long, watched: Boolean) {
        val st = seen(key)
        st.pos = posMs.coerceIn(0, durMs)
        st.prog = (st.pos * 100 / durMs).toInt()
        st.lp = now()
        st.w = watched || st.prog >= 95
    }

    private fun mark(key: String, watched: Boolean) {
        seen(key).apply { w = watched; prog = 0; pos = 0 }
    }

    // ── files and art ──

    private fun stream(x: HttpExchange, seg: String) {
        val key = runCatching { String(Base64.getUrlDecoder().decode(seg), Charsets.UTF_8) }.getOrNull()
        val f = key?.let { synchronized(this) { scan(library).media(it)?.file } }
            ?: return send(x, 404, "text/plain", "No such title".toByteArray())
        val len = f.length()
        var from = 0L
        var to = len - 1
        var code = 200
        x.responseHeaders.set("Accept-Ranges", "bytes")
        x.responseHeaders.set("Content-Type", when (f.extension.lowercase()) {
            "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"; else -> "application/octet-stream"
        })
        val range = x.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range != null && range.value != "bytes=-") {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = maxOf(0, len - b.toLong())
            else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), len - 1) }
            if (from >= len || from > to || (a.isEmpty() && b.toLong() == 0L)) {
                x.responseHeaders.set("Content-Range", "bytes */$len")
                return x.sendResponseHeaders(416, -1)
            }
            code = 206
            x.responseHeaders.set("Content-Range", "bytes $from-$to/$len")
        }
        val n = to - from + 1
        if (x.requestMethod == "HEAD" || n == 0L) {
            x.responseHeaders.set("Content-Length", n.toString())
            return x.sendResponseHeaders(code, -1)
        }
        x.sendResponseHeaders(code, n)
        RandomAccessFile(f, "r").use { r ->
            r.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = n
            while (left > 0) {
                val got = r.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (got < 0) break
                x.responseBody.write(buf, 0, got)
                left -= got
            }
        }
    }

    /** /art/<kind>/<base64url key>.png: the placeholder of that kind for that key. */
    private fun art(x: HttpExchange, path: String) {
        val parts = path.removePrefix("/art/").removeSuffix(".png").split('/')
        val key = runCatching { String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8) }.getOrNull()
        val png = if (parts.size == 2 && key != null && path.startsWith("/art/"))
            art["${parts[0]}/$key"] ?: placeholder(parts[0], key)?.also { art["${parts[0]}/$key"] = it } else null
        if (png == null) send(x, 404, "text/plain", "No such image".toByteArray()) else send(x, 200, "image/png", png)
    }

    private fun description(): String {
        val n = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>" +
            "<deviceType>$MEDIA_SERVER</deviceType><friendlyName>$n</friendlyName>" +
            "<modelName>Beam TV stand-in</modelName><UDN>uuid:$uuid</UDN></device></root>\n"
    }

    private companion object {
        const val HOST = "127.0.0.1"
        const val MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1"
        fun now() = System.currentTimeMillis()
        fun b64(key: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(key.toByteArray())
    }
}
