/*
 * Part of the stand-in phone (stubs/phone, README): a Chromecast on the phone's network, running
 * the default media receiver, reached through Play services' stand-in (PlayServicesCast.kt). It has
 * no screen, but it does a receiver's work with what the phone serves. On load it fetches the
 * content URL: an MP4 whole, checking its top-level boxes (ftyp first, moov with the movie's
 * duration, mdat, filling the file), or HLS: the master playlist, the media playlists, their init
 * segments (ftyp + moov with a track and mvex) and their segments (moof + mdat, the trun's data
 * offset and sample sizes matching the mdat), those of the playing position first. It plays on the
 * phone's clock: BUFFERING until what the position needs is fetched, PLAYING with the position
 * advancing, PAUSED, IDLE/FINISHED at the end, IDLE/ERROR with a receiver's media error when a
 * fetch or a check fails. Its state changes run on the main thread; its log is target/chromecast.log.
 */
package phone

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.common.api.Status
import org.robolectric.shadow.api.Shadow
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** A Chromecast called [name] at [address], an address of this machine on a network (a setting: README). */
class Chromecast(val name: String, val address: String, val model: String = "Chromecast") {
    val id = "chromecast-$address"

    /** The device as Play services describes it. */
    val device: CastDevice by lazy {
        Shadow.newInstanceOf(CastDevice::class.java).also {
            val d = Shadow.extract<PhoneCastDevice>(it)
            d.name = name
            d.model = model
            d.address = InetAddress.getByName(address)
        }
    }

    /** The names it fetched from the phone, in order. */
    val fetched: MutableList<String> = CopyOnWriteArrayList()

    /** The connected sender, which hears the receiver's status. */
    internal var sender: PhoneRemoteMediaClient? = null

    var state = MediaStatus.PLAYER_STATE_IDLE
        private set
    var idleReason = MediaStatus.IDLE_REASON_NONE
        private set
    var durationMs = 0L
        private set
    private var item: MediaQueueItem? = null
    private var items = 0
    private var loadingId = 0
    private var loading: Loading? = null
    private var autoplay = true
    /** The position when the clock last started or stopped, and the uptime then. */
    private var baseMs = 0L
    private var since = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = Runnable { tick() }

    val hasMedia: Boolean get() = item != null && state != MediaStatus.PLAYER_STATE_IDLE

    val positionMs: Long
        get() = if (state != MediaStatus.PLAYER_STATE_PLAYING) baseMs
        else (baseMs + SystemClock.uptimeMillis() - since).let { if (durationMs > 0) minOf(it, durationMs) else it }

    internal fun load(request: MediaLoadRequestData, answer: Answer) {
        val info = request.mediaInfo ?: return answer.answer(Status(CastStatusCodes.INVALID_REQUEST))
        end()
        val url = URL(info.contentUrl ?: info.contentId)
        val item = MediaQueueItem.Builder(info).setItemId(++items).apply { request.customData?.let(::setCustomData) }.build()
        this.item = item
        loadingId = item.itemId
        durationMs = info.streamDuration.coerceAtLeast(0)
        baseMs = request.currentTime.coerceAtLeast(0)
        autoplay = request.autoplay != false
        idleReason = MediaStatus.IDLE_REASON_NONE
        val hls = info.contentType.orEmpty().contains("mpegurl", ignoreCase = true) || url.path.endsWith(".m3u8")
        log("load ${url.path.substringAfterLast('/')} (${info.contentType}) at ${baseMs / 1000} s")
        loading = Loading(url, hls, answer).also { it.start() }
        set(MediaStatus.PLAYER_STATE_BUFFERING)
        tick()
    }

    internal fun play() {
        autoplay = true
        if (state == MediaStatus.PLAYER_STATE_PAUSED) set(if (loading?.has(baseMs) == true) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_BUFFERING)
    }

    internal fun pause() {
        autoplay = false
        if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING) set(MediaStatus.PLAYER_STATE_PAUSED)
    }

    internal fun seek(ms: Long, resumeState: Int) {
        val load = loading ?: return
        autoplay = when (resumeState) {
            MediaSeekOptions.RESUME_STATE_PLAY -> true
            MediaSeekOptions.RESUME_STATE_PAUSE -> false
            else -> state != MediaStatus.PLAYER_STATE_PAUSED
        }
        baseMs = if (durationMs > 0) ms.coerceIn(0, durationMs) else ms.coerceAtLeast(0)
        since = SystemClock.uptimeMillis()
        log("seek to ${baseMs / 1000} s")
        val next = if (!load.has(baseMs)) MediaStatus.PLAYER_STATE_BUFFERING
        else if (autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED
        if (next == state) sender?.status(null) else set(next)
        tick()
    }

    /** The receiver closes (the session ended, stopping it): nothing loaded, nothing fetched any more. */
    internal fun stop() {
        end()
        item = null
        state = MediaStatus.PLAYER_STATE_IDLE
        idleReason = MediaStatus.IDLE_REASON_NONE
        baseMs = 0
        log("stopped")
    }

    internal fun status(): MediaStatus? {
        val item = item ?: return null
        return MediaStatus.Builder().setMediaInfo(item.media).setPlayerState(state).setIdleReason(idleReason)
            .setStreamPosition(positionMs).setCurrentItemId(item.itemId).setQueueItems(listOf(item))
            .setLoadingItemId(loadingId).build()
    }

    /** Ends the load in progress, if any; its request, still unanswered, is cancelled. */
    private fun end() {
        loading?.let { it.cancelled = true; it.answer?.answer(Status(CastStatusCodes.CANCELED)) }
        loading = null
        handler.removeCallbacks(ticker)
    }

    private fun set(next: Int) {
        if (next == state) return
        baseMs = positionMs
        since = SystemClock.uptimeMillis()
        state = next
        log("${STATES.getOrElse(next) { "state $next" }} at ${baseMs / 1000} s")
        sender?.status(null)
    }

    /** Every 200 ms while something is loaded: buffering while the position lacks its media, and the end. */
    private fun tick() {
        handler.removeCallbacks(ticker)
        val load = loading ?: return
        val pos = positionMs
        load.headMs = pos
        if (load.has(pos)) {
            loadingId = 0
            load.answer?.let { load.answer = null; it.answer(Status.RESULT_SUCCESS) }
        }
        when {
            state == MediaStatus.PLAYER_STATE_PLAYING && durationMs in 1..pos -> return idle(MediaStatus.IDLE_REASON_FINISHED)
            state == MediaStatus.PLAYER_STATE_PLAYING && !load.has(pos) -> set(MediaStatus.PLAYER_STATE_BUFFERING)
            state == MediaStatus.PLAYER_STATE_BUFFERING && load.has(pos) ->
                set(if (autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED)
        }
        handler.postDelayed(ticker, 200)
    }

    private fun idle(reason: Int, error: MediaError? = null) {
        baseMs = positionMs
        end()
        state = MediaStatus.PLAYER_STATE_IDLE
        idleReason = reason
        log("IDLE (${if (reason == MediaStatus.IDLE_REASON_FINISHED) "finished" else "error"}) at ${baseMs / 1000} s")
        sender?.status(error)
    }

    /** A fetch or a check failed: the media error a receiver reports, with the detailed code of what failed. */
    private fun failed(load: Loading, e: Fetch) {
        if (loading !== load) return
        log("error ${e.code}: ${e.message}")
        val error = MediaError.Builder()
            .setType(if (load.answer != null) MediaError.ERROR_TYPE_LOAD_FAILED else MediaError.ERROR_TYPE_ERROR)
            .setDetailedErrorCode(e.code).setReason(MediaError.ERROR_REASON_GENERIC_LOAD_ERROR).build()
        load.answer?.let { load.answer = null; it.answer(Status(CastStatusCodes.MEDIA_ERROR), error) }
        idle(MediaStatus.IDLE_REASON_ERROR, error)
    }

    private class Fetch(val code: Int, message: String) : Exception(message)

    private class Segment(val url: URL, val startMs: Long, val endMs: Long) {
        @Volatile var fetched = false
    }

    private class Playlist(val init: URL?, val segments: List<Segment>)

    /** What one load fetches, in the background; what it has fetched decides what can play. */
    private inner class Loading(private val url: URL, private val hls: Boolean, var answer: Answer?) : Thread("chromecast-fetch") {
        @Volatile var cancelled = false
        @Volatile var headMs = 0L
        @Volatile private var ready = false
        @Volatile private var playlists: List<Playlist> = emptyList()

        init { isDaemon = true }

        /** Whether what plays at [ms] has been fetched. */
        fun has(ms: Long) = ready && playlists.all { p -> p.segments.firstOrNull { ms < it.endMs }?.fetched ?: true }

        override fun run() {
            try {
                if (hls) hls() else mp4()
            } catch (e: Fetch) {
                if (!cancelled) CastSide.main { failed(this, e) }
            }
        }

        private fun ready(ms: Long) = CastSide.main {
            if (ms > 0) durationMs = ms
            ready = true
            if (loading === this) tick()
        }

        /** The file whole, box by box; the movie header's duration is the media's. */
        private fun mp4() {
            val c = open(url, 103)
            val length = c.contentLengthLong
            var durationMs = 0L
            val types = ArrayList<String>()
            var at = 0L
            val input = DataInputStream(c.inputStream.buffered(64 * 1024))
            try {
                while (length < 0 || at < length) {
                    val size32 = try { input.readInt() } catch (e: EOFException) { if (length < 0) break else throw e }
                    val type = String(ByteArray(4).also(input::readFully), Charsets.ISO_8859_1)
                    val header = if (size32 == 1) 16 else 8
                    val size = when (size32) { 1 -> input.readLong(); 0 -> length - at; else -> size32.toLong() and 0xFFFFFFFFL }
                    if (size < header) throw Fetch(104, "box $type of $size B at $at")
                    if (type == "moov") durationMs = movieDuration(ByteArray((size - header).toInt()).also(input::readFully))
                    else input.skipNBytes(size - header)
                    types += type
                    at += size
                }
            } catch (e: IOException) {
                throw Fetch(104, "${name(url)} ends in box ${types.size + 1} at $at: $e")
            } finally {
                input.close()
            }
            fetched += name(url)
            log("fetched ${name(url)}: $at B, boxes ${types.joinToString(" ")}")
            if (types.firstOrNull() != "ftyp" || "moov" !in types || "mdat" !in types) throw Fetch(104, "${name(url)} has boxes $types")
            ready(durationMs)
        }

        private fun hls() {
            val master = lines(url, 311, 411)
            val variant = master.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF:") }.let { master.getOrNull(it + 1) }
                ?.takeIf { !it.startsWith("#") } ?: throw Fetch(411, "${name(url)} names no variant")
            val uris = listOf(variant) + master.filter { it.startsWith("#EXT-X-MEDIA:") }.mapNotNull(::uri)
            playlists = uris.map { playlist(URL(url, it)) }
            for (p in playlists) p.init?.let { check(it, 301, 316, ::checkInit) }
            ready(playlists[0].segments.last().endMs)
            while (!cancelled) {
                // The segments from the playing position on first, then those before it.
                val head = headMs
                val next = playlists.flatMap { it.segments }.filter { !it.fetched }
                    .minByOrNull { if (it.endMs > head) it.startMs - head else Long.MAX_VALUE / 2 + it.startMs } ?: break
                check(next.url, 301, 316, ::checkSegment)
                next.fetched = true
                CastSide.main { if (loading === this) tick() }
            }
            if (!cancelled) log("fetched everything")
        }

        private fun playlist(url: URL): Playlist {
            val lines = lines(url, 312, 412)
            if ("#EXT-X-ENDLIST" !in lines) throw Fetch(412, "${name(url)} has no end")
            var init: URL? = null
            val segments = ArrayList<Segment>()
            var duration = -1.0
            var t = 0.0
            for (line in lines) when {
                line.startsWith("#EXT-X-MAP:") -> init = URL(url, uri(line) ?: throw Fetch(412, "${name(url)}: $line"))
                line.startsWith("#EXTINF:") -> duration = line.substring(8).substringBefore(',').toDoubleOrNull() ?: throw Fetch(412, "${name(url)}: $line")
                !line.startsWith("#") -> {
                    if (duration < 0) throw Fetch(412, "${name(url)}: $line has no #EXTINF")
                    segments += Segment(URL(url, line), (t * 1000).toLong(), ((t + duration) * 1000).toLong())
                    t += duration
                    duration = -1.0
                }
            }
            if (segments.isEmpty()) throw Fetch(412, "${name(url)} has no segments")
            return Playlist(init, segments)
        }

        private fun lines(url: URL, netCode: Int, parseCode: Int): List<String> {
            val lines = String(bytes(url, netCode)).lines().map(String::trim).filter(String::isNotEmpty)
            if (lines.firstOrNull() != "#EXTM3U") throw Fetch(parseCode, "${name(url)} is no playlist")
            return lines
        }

        private fun check(url: URL, netCode: Int, parseCode: Int, check: (ByteArray) -> Unit) {
            val b = bytes(url, netCode)
            try {
                check(b)
            } catch (e: Exception) {
                throw Fetch(parseCode, "${name(url)}: ${e.message}")
            }
        }

        private fun bytes(url: URL, code: Int): ByteArray {
            val b = try { open(url, code).inputStream.use { it.readBytes() } } catch (e: IOException) { throw Fetch(code, "${name(url)}: $e") }
            if (cancelled) throw Fetch(code, "cancelled")
            fetched += name(url)
            log("fetched ${name(url)}: ${b.size} B")
            return b
        }
    }

    private fun open(url: URL, code: Int): HttpURLConnection = try {
        (url.openConnection() as HttpURLConnection).also {
            it.connectTimeout = 5_000
            it.readTimeout = 30_000
            if (it.responseCode != 200) throw Fetch(code, "${name(url)}: HTTP ${it.responseCode}")
        }
    } catch (e: IOException) {
        throw Fetch(code, "${name(url)}: $e")
    }

    private fun log(line: String) = synchronized(Chromecast::class.java) {
        File("target/chromecast.log").apply { parentFile?.mkdirs() }.appendText("$name: $line\n")
    }

    companion object {
        private val STATES = mapOf(
            MediaStatus.PLAYER_STATE_IDLE to "IDLE", MediaStatus.PLAYER_STATE_PLAYING to "PLAYING",
            MediaStatus.PLAYER_STATE_PAUSED to "PAUSED", MediaStatus.PLAYER_STATE_BUFFERING to "BUFFERING",
        )
        private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf", "dinf", "edts")

        private fun name(url: URL) = url.path.substringAfterLast('/')

        private fun uri(line: String) = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1)

        private fun u32(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).int

        /** Each box path to its offset; a container's boxes must fill it exactly. */
        private fun boxes(b: ByteArray, from: Int = 0, to: Int = b.size, path: String = "", out: MutableMap<String, Int> = LinkedHashMap()): Map<String, Int> {
            var at = from
            while (at < to) {
                require(to - at >= 8) { "${to - at} stray bytes in $path" }
                val size = u32(b, at)
                val type = String(b, at + 4, 4, Charsets.ISO_8859_1)
                require(size >= 8 && at + size <= to) { "box $path$type of $size B at $at" }
                out.putIfAbsent(path + type, at)
                if (type in CONTAINERS) boxes(b, at + 8, at + size, "$path$type/", out)
                at += size
            }
            return out
        }

        private fun top(boxes: Map<String, Int>) = boxes.keys.filter { '/' !in it }

        /** The duration in ms that the movie header of a moov payload gives. */
        private fun movieDuration(moov: ByteArray): Long {
            val at = (boxes(moov)["mvhd"] ?: throw Fetch(104, "moov without mvhd")) + 8
            val v1 = moov[at].toInt() == 1
            val scale = u32(moov, at + if (v1) 20 else 12).toLong()
            val duration = if (v1) ByteBuffer.wrap(moov, at + 24, 8).long else u32(moov, at + 16).toLong() and 0xFFFFFFFFL
            return if (scale > 0) duration * 1000 / scale else 0
        }

        /** An init segment: ftyp and a moov with a track's sample description and mvex. */
        private fun checkInit(b: ByteArray) {
            val boxes = boxes(b)
            require(top(boxes) == listOf("ftyp", "moov")) { "boxes ${top(boxes)}" }
            for (p in listOf("moov/mvhd", "moov/trak/tkhd", "moov/trak/mdia/mdhd", "moov/trak/mdia/minf/stbl/stsd", "moov/mvex/trex"))
                require(p in boxes) { "no $p" }
        }

        /** A media segment: a moof whose trun points at the mdat's first byte and whose sample sizes fill it. */
        private fun checkSegment(b: ByteArray) {
            val boxes = boxes(b)
            require(top(boxes) == listOf("moof", "mdat")) { "boxes ${top(boxes)}" }
            for (p in listOf("moof/mfhd", "moof/traf/tfhd", "moof/traf/tfdt", "moof/traf/trun")) require(p in boxes) { "no $p" }
            var at = boxes.getValue("moof/traf/trun") + 8
            val flags = u32(b, at) and 0xFFFFFF
            val count = u32(b, at + 4)
            at += 8
            val offset = if (flags and 1 != 0) u32(b, at).also { at += 4 } else 0
            if (flags and 4 != 0) at += 4
            var sizes = 0L
            repeat(count) {
                if (flags and 0x100 != 0) at += 4
                if (flags and 0x200 != 0) sizes += u32(b, at).also { at += 4 }
                if (flags and 0x400 != 0) at += 4
                if (flags and 0x800 != 0) at += 4
            }
            val mdat = boxes.getValue("mdat")
            require(flags and 1 != 0 && boxes.getValue("moof") + offset == mdat + 8) { "trun data offset $offset" }
            require(flags and 0x200 == 0 || sizes == u32(b, mdat) - 8L) { "$count samples of $sizes B in an mdat of ${u32(b, mdat) - 8} B" }
        }
    }
}
