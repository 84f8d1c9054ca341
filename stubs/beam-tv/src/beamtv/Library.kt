/*
 * Stand-in for the Beam TV (not the TV app itself): reads the library folder it is pointed at.
 *   movies/<Title> (<Year>).<ext>             a movie; <Title> (<Year>).json beside it is optional
 *   shows/<Show>/S<ss>E<ee> <Episode>.<ext>   an episode; shows/<Show>/show.json is optional
 * The optional JSON carries what no file name does: g (genre ids), imdb, rt, kids, src
 * (local/mega/box), overview, director, writer, awards, rated, released, meta, tr, cast [{n, c}],
 * y (a show's year), air ({"S01E01": "2020-01-31"}) and backdrop (false: none).
 * Duration and codecs are read from MP4 and MKV files; any other bytes count as media too.
 * Art is a solid-colour placeholder PNG per title, made here.
 */
package beamtv

import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

internal class Movie(val key: String, val t: String, val y: String, val file: File, val meta: JSONObject)
internal class Show(val key: String, val t: String, val y: String, val meta: JSONObject) {
    val eps = ArrayList<Episode>()
}
internal class Episode(val key: String, val show: Show, val s: Int, val e: Int, val t: String, val file: File) {
    val code get() = "S%02dE%02d".format(s, e)
}
/** Something the TV can play: a movie or an episode. */
internal class Playable(val key: String, val title: String, val file: File, val src: String)

internal class Lib(val movies: List<Movie>, val shows: List<Show>) {
    fun episode(key: String) = shows.asSequence().flatMap { it.eps }.firstOrNull { it.key == key }
    fun media(key: String): Playable? {
        movies.firstOrNull { it.key == key }?.let { return Playable(it.key, it.t, it.file, src(it.meta)) }
        val ep = episode(key) ?: return null
        return Playable(ep.key, "${ep.show.t} · ${ep.code} · ${ep.t}", ep.file, src(ep.show.meta))
    }
}

internal fun src(meta: JSONObject): String = meta.optString("src", "local")

private val NAMED = Regex("(.+?)(?: \\((\\d{4})\\))?")
private val EPISODE = Regex("S(\\d+)E(\\d+)(?: (.*))?", RegexOption.IGNORE_CASE)

private fun isMedia(f: File) = f.isFile && !f.name.startsWith(".") && f.extension.lowercase() != "json"

private fun sidecar(f: File): JSONObject =
    if (f.isFile) runCatching { JSONObject(f.readText()) }.getOrElse { JSONObject() } else JSONObject()

internal fun scan(root: File): Lib {
    val movies = File(root, "movies").listFiles().orEmpty().filter(::isMedia).sortedBy { it.name }.map { f ->
        val (t, y) = NAMED.matchEntire(f.nameWithoutExtension)!!.destructured
        val meta = sidecar(File(f.parentFile, f.nameWithoutExtension + ".json"))
        Movie("movie:" + f.nameWithoutExtension, t, y.ifEmpty { meta.optString("y") }, f, meta)
    }
    val shows = File(root, "shows").listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.map { d ->
        val (t, y) = NAMED.matchEntire(d.name)!!.destructured
        val meta = sidecar(File(d, "show.json"))
        Show("show:" + d.name, t, y.ifEmpty { meta.optString("y") }, meta).also { show ->
            show.eps += d.listFiles().orEmpty().filter(::isMedia).mapNotNull { f ->
                EPISODE.matchEntire(f.nameWithoutExtension)?.destructured?.let { (s, e, name) ->
                    val key = "show:${d.name}/S%02dE%02d".format(s.toInt(), e.toInt())
                    Episode(key, show, s.toInt(), e.toInt(), name.ifEmpty { "Episode ${e.toInt()}" }, f)
                }
            }.sortedWith(compareBy({ it.s }, { it.e }))
        }
    }.filter { it.eps.isNotEmpty() }
    return Lib(movies, shows)
}

/** What the file says of itself; durMs falls back to a 2 Mbit/s guess (at least a minute). */
internal class Probe(val durMs: Long, val video: String, val audio: String)

private val CODECS = mapOf("avc1" to "h264", "avc3" to "h264", "hvc1" to "hevc", "hev1" to "hevc", "mp4a" to "aac",
    "ac-3" to "ac3", "ec-3" to "eac3", "Opus" to "opus", "vp09" to "vp9", "av01" to "av1",
    "V_MPEG4/ISO/AVC" to "h264", "V_MPEGH/ISO/HEVC" to "hevc", "V_VP9" to "vp9", "V_AV1" to "av1",
    "A_AAC" to "aac", "A_OPUS" to "opus", "A_AC3" to "ac3", "A_EAC3" to "eac3", "A_VORBIS" to "vorbis")

internal fun probe(f: File): Probe {
    val found = HashMap<String, Any>()
    runCatching {
        RandomAccessFile(f, "r").use { r ->
            if (r.length() >= 4 && r.readInt() == 0x1A45DFA3) mkv(r, found) else mp4(r, 0, r.length(), found)
        }
    }
    val dur = (found["dur"] as? Long)?.takeIf { it > 0 } ?: maxOf(60_000L, f.length() / 250)
    fun codec(kind: String) = (found[kind] as? String)?.let { CODECS[it] ?: it.lowercase() } ?: ""
    return Probe(dur, codec("vide"), codec("soun"))
}

/** Walks the MP4 boxes: mvhd gives the duration, each track's hdlr and stsd its codec. */
private fun mp4(r: RandomAccessFile, from: Long, to: Long, found: HashMap<String, Any>) {
    var at = from
    while (at + 8 <= to) {
        r.seek(at)
        var size = r.readInt().toLong() and 0xffffffffL
        val type = ByteArray(4).also { r.readFully(it) }.toString(Charsets.ISO_8859_1)
        var head = 8L
        if (size == 1L) { size = r.readLong(); head = 16 } else if (size == 0L) size = to - at
        if (size < head || at + size > to) return
        when (type) {
            "moov", "trak", "mdia", "minf", "stbl" -> mp4(r, at + head, at + size, found)
            "mvhd" -> {
                val v1 = r.read() == 1
                r.skipBytes(if (v1) 19 else 11)
                val scale = r.readInt().toLong()
                val units = if (v1) r.readLong() else r.readInt().toLong() and 0xffffffffL
                if (scale > 0) found["dur"] = units * 1000 / scale
            }
            "hdlr" -> { r.skipBytes(8); found["track"] = ByteArray(4).also { r.readFully(it) }.toString(Charsets.ISO_8859_1) }
            "stsd" -> {
                r.skipBytes(12)
                val fourcc = ByteArray(4).also { r.readFully(it) }.toString(Charsets.ISO_8859_1)
                (found["track"] as? String)?.let { found.putIfAbsent(it, fourcc) }
            }
        }
        at += size
    }
}

/** MKV: codec ids are plain text in the Tracks element; Duration (0x4489) is a float in the Info. */
private fun mkv(r: RandomAccessFile, found: HashMap<String, Any>) {
    val head = ByteArray(minOf(r.length(), 65536L).toInt()).also { r.seek(0); r.readFully(it) }
    val text = head.toString(Charsets.ISO_8859_1)
    Regex("V_[A-Z0-9/]+").find(text)?.let { found["vide"] = it.value }
    Regex("A_[A-Z0-9/]+").find(text)?.let { found["soun"] = it.value }
    var scale = 1_000_000L
    val ts = text.indexOf("\u002A\u00D7\u00B1")
    if (ts >= 0 && ts + 4 < head.size) {
        val n = head[ts + 3].toInt() and 0x0f
        scale = (0 until n).fold(0L) { acc, i -> acc shl 8 or (head[ts + 4 + i].toLong() and 0xff) }
    }
    val d = text.indexOf("\u0044\u0089")
    if (d >= 0 && d + 11 <= head.size) {
        val buf = java.nio.ByteBuffer.wrap(head, d + 3, 8)
        val units = when (head[d + 2].toInt() and 0xff) { 0x88 -> buf.double; 0x84 -> buf.float.toDouble(); else -> 0.0 }
        found["dur"] = (units * scale / 1_000_000).toLong()
    }
}

/** A solid-colour PNG, its colour from the key; null for an unknown kind. */
internal fun placeholder(kind: String, key: String): ByteArray? {
    val (w, h) = when (kind) {
        "poster" -> 200 to 300; "backdrop" -> 640 to 360; "logo" -> 300 to 100; "still" -> 320 to 180
        else -> return null
    }
    val rgb = java.awt.Color.HSBtoRGB((key.hashCode() and 0xffff) / 65536f, 0.45f, 0.55f)
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.setRGB(0, 0, w, h, IntArray(w * h) { rgb }, 0, w)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
