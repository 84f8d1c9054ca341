/*
 * The phone's small HTTP server that TVs fetch cast titles from. Each published title gets a random
 * token, and GET or HEAD under /t/<token>/ answers: video.mp4 or video.<ext> (the file, with Range
 * answered 206), art, and for HLS master.m3u8, video.m3u8, audio.m3u8, their init segments
 * (vinit.mp4, ainit.mp4) and media segments (v<n>.m4s, a<n>.m4s). Every answer allows any origin,
 * as a Cast receiver needs; anything else is 404. One daemon thread per connection, closed after
 * each answer.
 */
package com.example.beam.mobile.cast

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CastServer {
    /** The listening socket: opened by CastManager.stream, closed by finish, both under this lock. */
    var server: ServerSocket? = null

    /** Published titles by token. */
    val titles = ConcurrentHashMap<String, Served>()

    private val path = Regex("^/t/([^/]+)/([^/]+)$")
    private val segment = Regex("^([va])(\\d+)\\.m4s$")

    fun publish(served: Served): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        titles[token] = served
        return token
    }

    /** Stops serving [token]; its HLS, if any, is closed. */
    fun unpublish(token: String) {
        titles.remove(token)?.hls?.let { runCatching { it.close() } }
    }

    /** Accepts connections until [socket] is closed. */
    fun serve(socket: ServerSocket) {
        while (!socket.isClosed) {
            val c = try { socket.accept() } catch (_: IOException) { break }
            Thread({
                try {
                    c.use { answer(it) }
                } catch (_: Exception) {
                    // A TV that hangs up (often on purpose, after reading what it needed) or a
                    // segment that can't be made ends this answer only.
                }
            }, "cast-http").apply { isDaemon = true; start() }
        }
    }

    private fun answer(c: Socket) {
        c.soTimeout = 15_000
        val input = c.getInputStream().buffered()
        val request = line(input)?.split(' ') ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input)
            if (h.isNullOrEmpty()) break
            if (h.indexOf(':') > 0) headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val out = c.getOutputStream().buffered()
        val head = request[0] == "HEAD"
        val m = path.find(request.getOrElse(1) { "" }.substringBefore('?'))
        val served = m?.let { titles[it.groupValues[1]] }
        if ((request[0] != "GET" && !head) || m == null || served == null) return notFound(out)
        val name = m.groupValues[2]
        val hls = served.hls
        val seg = segment.find(name)
        val playlist = "application/vnd.apple.mpegurl"
        when {
            hls != null && name == "master.m3u8" -> bytes(out, hls.master().toByteArray(), playlist, head)
            hls != null && name == "video.m3u8" -> bytes(out, hls.playlist("vinit.mp4", "v").toByteArray(), playlist, head)
            hls != null && name == "audio.m3u8" -> bytes(out, hls.playlist("ainit.mp4", "a").toByteArray(), playlist, head)
            hls != null && name == "vinit.mp4" -> bytes(out, hls.videoInit(), "video/mp4", head)
            hls != null && name == "ainit.mp4" -> bytes(out, hls.audioInit(), "audio/mp4", head)
            hls != null && seg != null -> {
                val n = seg.groupValues[2].toIntOrNull() ?: -1
                if (seg.groupValues[1] == "v") bytes(out, hls.videoSegment(n), "video/mp4", head)
                else bytes(out, hls.audioSegment(n), "audio/mp4", head)
            }
            name == "art" -> {
                val art = served.art
                val type = when (art?.extension?.lowercase()) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
                file(out, art, type, null, head)
            }
            name.startsWith("video.") -> file(out, served.file, served.mime, headers["range"], head)
            else -> notFound(out)
        }
    }

    private fun bytes(out: OutputStream, body: ByteArray?, type: String, head: Boolean) {
        if (body == null) return notFound(out)
        send(out, 200, mapOf("Content-Type" to type, "Content-Length" to "${body.size}"))
        if (!head) out.write(body)
        out.flush()
    }

    private fun notFound(out: OutputStream) = send(out, 404, mapOf("Content-Length" to "0"))

    /** The file, or the part a Range asks for: "bytes=a-b", "bytes=a-" or the last n as "bytes=-n". */
    private fun file(out: OutputStream, f: File?, type: String, range: String?, head: Boolean) {
        if (f == null || !f.isFile) return notFound(out)
        val len = f.length()
        var start = 0L
        var end = len - 1
        val r = range?.let { Regex("^bytes=(\\d*)-(\\d*)").find(it.trim()) }
        if (r != null) {
            val (a, b) = r.destructured
            if (a.isEmpty()) {
                start = (len - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
            } else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), len - 1)
            }
            if (start > end) {
                return send(out, 416, mapOf("Content-Range" to "bytes */$len", "Content-Length" to "0"))
            }
        }
        val headers = linkedMapOf("Content-Type" to type, "Content-Length" to "${end - start + 1}", "Accept-Ranges" to "bytes")
        if (r != null) headers["Content-Range"] = "bytes $start-$end/$len"
        send(out, if (r != null) 206 else 200, headers)
        if (!head) RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
            }
        }
        out.flush()
    }

    /** The status line and headers, with the ones every answer carries. */
    private fun send(out: OutputStream, code: Int, headers: Map<String, String>) {
        val status = when (code) {
            200 -> "OK"
            206 -> "Partial Content"
            416 -> "Range Not Satisfiable"
            else -> "Not Found"
        }
        val text = StringBuilder("HTTP/1.1 $code $status\r\n")
        for ((k, v) in headers) text.append("$k: $v\r\n")
        text.append("Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n")
        out.write(text.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    /** One request line without its CRLF; null at the end of the stream. */
    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            if (sb.length < 8192) sb.append(b.toChar())
        }
    }
}
