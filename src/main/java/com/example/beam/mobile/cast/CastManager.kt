/*
 * Sends a downloaded title to a TV on the local network and follows playback until it ends. pick
 * stores the title and starts Cast and DLNA discovery, whose results merge into one device list.
 * For a Cast receiver, startCast probes the file and plans pass-through or conversion. It then
 * connects, publishes the file or prepared HLS on CastServer under a token, and loads that URL.
 * For a DLNA renderer, startDlna publishes the file unchanged and follows the TV with a one-second
 * poll. Every callback and coroutine first checks that its Active is still the current active, and
 * finish or fail clears it.
 */
package com.example.beam.mobile.cast

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.mediarouter.media.MediaRouter
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn.Online
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Casting a downloaded file to a TV, served from this phone.
 *
 * A Chromecast gets the file as it is when it can open it, and HLS made on
 * this phone otherwise. A DLNA TV gets the local file directly.
 */
object CastManager {
    /**
     * Runs on the main thread, and a SupervisorJob keeps one failed child from cancelling
     * discovery or polling elsewhere.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * When false, pick returns before anything is set.
     */
    val enabled = MutableStateFlow(true)
    /**
     * Read once per startCast, when the plan is made; a change mid-cast takes effect only on the
     * next start.
     */
    val convertAudio = MutableStateFlow(true)
    val convertVideo = MutableStateFlow(false)

    val hidden = MutableStateFlow<Map<String, Any>>(emptyMap())

    /** The title waiting for a device to be picked. */
    val picking = MutableStateFlow<Download?>(null)

    /**
     * Cast devices come first, then DLNA ones. Eager sharing keeps the merged list live even with
     * no collector.
     */
    val devices: StateFlow<List<CastDeviceItem>> =
        combine(Chromecasts.devices, Dlna.devices) { cast, dlna -> cast + dlna.map { it.item } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Null whenever nothing is being cast. Playback code only copies an existing value and never
     * creates one.
     */
    val now = MutableStateFlow<CastNow?>(null)

    /** Devices that refused Dolby audio, by id. */
    val noDolby: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * The one session in progress. Stale callbacks and coroutines compare their own Active to this
     * by identity and do nothing once it has changed.
     */
    var active: Active? = null

    /**
     * Needed by pick, startDlna and finish. While it is null, pick does nothing and the service is
     * neither refreshed nor stopped.
     */
    var app: Context? = null

    /**
     * Holds the per-session handles and progress. A retry can reuse the same instance, so attach
     * code calls detach first and unpublishes any old token.
     *
     * Holds the changing state of one cast, shared by the progress listener, the status callback, the
     * error check and the retry. Each of these compares its instance by identity against
     * CastManager.active, so events from a cast that is no longer current are dropped.
     */
    class Active(
        val download: Download,
        val device: CastDeviceItem,
    ) {
        // Chromecast
        var session: CastSession? = null
        var client: RemoteMediaClient? = null
        var callback: RemoteMediaClient.Callback? = null
        var progress: CastProgressListener? = null

        var token: String? = null

        var plan: CastPlan? = null

        /**
         * Set once the TV reports playing; it blocks the conversion retry and lets a cancel finish the
         * cast.
         * Set on the first PLAYING poll. Stop or no-media states before that are ignored, so a TV
         * still loading doesn't end the session.
         */
        var played = false

        // progress
        /** How far through, in ms. */
        var posMs: Long = 0

        /** How long the file is, in ms. */
        var durMs: Long = 0

        /**
         * SystemClock.elapsedRealtime of the last save that was written, used for the ten-second
         * throttle.
         */
        var lastSave: Long = 0

        /** Set when the cast is retried with the audio converted to AAC. */
        var forceAudio = false

        /** Set when the cast is retried with the video converted to H.264. */
        var forceVideo = false

        // TV
        var renderer: Renderer? = null

        /** True while a TV error is being handled, so errors don't race. */
        var erroring = false

        /** The last error the TV reported. */
        var tvError: String? = null

        /** Last player state logged, so only changes are logged. */
        var lastState = ""

        var poll: Job? = null

        var job: Job? = null

        /**
         * Once set, save still records progress locally but posts no more to BeamStore.
         */
        var finishedSent = false
    }

    /** Sets the title to cast and starts looking for devices. */
    fun pick(d: Download) {
        // Without a context there is nowhere to start discovery, so the title isn't even marked as
        // picking.
        if (app == null) return
        if (!enabled.value) return
        picking.value = d
        startDiscovery()
    }

    /**
     * Looks for devices while a title waits to be picked: from pick, and again each time the app
     * comes to the front.
     */
    fun startDiscovery() {
        val context = app ?: return
        if (picking.value == null) return
        // Cast discovery runs only when Chromecasts.context returns one. The router is created
        // once and cached on Chromecasts.
        if (Chromecasts.context(context) != null) {
            val router = Chromecasts.router ?: MediaRouter.getInstance(context).also { Chromecasts.router = it }
            router.addCallback(Chromecasts.selector, Chromecasts.callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
            Chromecasts.refresh()
        }
        // A DLNA discovery already running is reused; a new one starts on IO only if none is
        // active.
        if (Dlna.job?.isActive != true) {
            Dlna.job = scope.launch(Dispatchers.IO) { Dlna.startDiscovery(context) }
        }
    }

    /** Stops looking for devices while the app is in the background. */
    fun stopDiscovery() {
        Chromecasts.router?.removeCallback(Chromecasts.callback)
        Dlna.job?.cancel()
        Dlna.job = null
    }

    /** Starts the cast of [file] to [item] through CastStart. */
    suspend fun stream(active: Active, item: CastDeviceItem, context: Context, file: File) =
        CastStart(active, item, context, file)()

    // ---- Chromecast ---------------------------------------------------

    suspend fun startCast(context: Context, active: Active, file: File, noHevc: Boolean) {
        val probe = withContext(Dispatchers.IO) { Prober.probe(file) }
        // A file that can't be probed ends the session with a message, through fail.
        if (probe == null) return fail(active, "Couldn't read this file.")

        // A device that refused Dolby audio once gets no Dolby track passed through.
        val dolbyRefused = !active.forceAudio && active.device.id in noDolby
        if (dolbyRefused) {
            CastLog.i("${active.device.name} refused Dolby audio earlier: any Dolby track is converted")
        }
        val audioConversion = convertAudio.value
        val videoConversion = convertVideo.value
        val noDolbyPass = active.forceAudio || dolbyRefused
        // The audio MIME types treated as passable only when pass-through isn't blocked.
        val dolbyTypes = setOf("audio/ac3", "audio/eac3", "audio/eac3-joc")

        // The plan label lets each `return@plan` leave the block with a reason, and fail then
        // shows that reason.
        val planned: PlanResult = run plan@{
            val video = probe.video ?: return@plan PlanResult.No("This file has no video Beam can read.")
            // AVC always passes and HEVC passes unless the device can't take it. Otherwise the
            // video is converted, but only if conversion is on and this phone can decode it. HEVC
            // with no way to convert gets its own message.
            val vMode = when {
                video.mime == "video/avc" -> VMode.PASS
                video.mime == "video/hevc" && !noHevc -> VMode.PASS
                videoConversion && Prober.hasDecoder(video) -> VMode.TRANSCODE
                video.mime == "video/hevc" ->
                    return@plan PlanResult.No("This TV can't play H.265 video. Turn on Convert video in Settings \u2192 Casting.")
                videoConversion -> return@plan PlanResult.No("This phone can't convert ${video.label} video.")
                else -> return@plan PlanResult.No("Needs video conversion. Turn it on in Settings \u2192 Casting.")
            }
            val first = probe.audio.firstOrNull()
            var aMode = AMode.PASS
            // The first track is preferred whenever it can go as AAC, as a passable type, or
            // through conversion. Only then is any later AAC, passable or convertible track tried,
            // in that order. Example: first track an unconvertible type and second AAC gives the
            // second track with PASS.
            val audioTrack: Track? = if (first == null) null else {
                val aac = probe.audio.firstOrNull { it.mime == "audio/mp4a-latm" }
                val dolby = probe.audio.firstOrNull { it.mime in dolbyTypes }
                val convertible = probe.audio.firstOrNull { canConvert(it) }
                when {
                    first.mime == "audio/mp4a-latm" -> first
                    first.mime in dolbyTypes && !noDolbyPass -> first
                    audioConversion && canConvert(first) -> {
                        aMode = AMode.TRANSCODE
                        first
                    }
                    aac != null -> aac
                    dolby != null && !noDolbyPass -> dolby
                    audioConversion && convertible != null -> {
                        aMode = AMode.TRANSCODE
                        convertible
                    }
                    convertible != null ->
                        return@plan PlanResult.No("Needs audio conversion. Turn it on in Settings \u2192 Casting.")
                    else -> return@plan PlanResult.No(
                        "This file's ${first.label} audio can't be played on a Chromecast or converted on this phone.",
                    )
                }
            }
            // Only an MP4 with passable video and its first track as AAC goes as it is.
            val direct = (probe.ext == "mp4" || probe.ext == "m4v") && vMode == VMode.PASS &&
                (audioTrack == null || aMode == AMode.PASS && audioTrack === first && audioTrack.mime == "audio/mp4a-latm")
            PlanResult.Ok(CastPlan(probe, video, vMode, audioTrack, aMode, direct))
        }
        val plan = when (planned) {
            is PlanResult.No -> return fail(active, planned.why)
            is PlanResult.Ok -> planned.plan
        }
        active.plan = plan

        CastLog.i(
            "cast ${file.extension} to ${active.device.name}: ${if (plan.direct) "file as it is" else "HLS"}" +
                ", video ${plan.video.label} ${plan.vMode}" +
                (plan.audio?.let { ", audio ${it.label} ${plan.aMode} (track ${probe.audio.indexOf(it) + 1} of ${probe.audio.size})" } ?: ", no audio") +
                ", ${probe.durationUs / 1_000_000} s",
        )

        // An existing session on the Active is reused; otherwise connect reports either a session
        // or a reason.
        val session = active.session ?: Chromecasts.connect(context, active.device.id).let { connected ->
            connected.session ?: return fail(active, "Couldn't connect to ${active.device.name}: ${connected.why}.")
        }
        // Connecting suspends, and another cast or a stop may have replaced active meanwhile.
        if (active !== this.active) return // cancelled while connecting
        active.session = session
        val castDevice = session.castDevice
        val ip = castDevice?.inetAddress?.hostAddress
            ?: return fail(active, "Couldn't find ${active.device.name} on the network.")
        // Picks the phone address that faces the receiver, so the URL below is reachable from it.
        val me = withContext(Dispatchers.IO) { Dlna.localAddress(ip) }
            ?: return fail(active, "This phone and ${active.device.name} aren't on the same network.")

        CastLog.i("connected: ${castDevice?.friendlyName} at $ip, phone at $me")

        val hls = if (plan.direct) null else {
            // Only the HLS path shows PREPARING, since preparing segments may take a while.
            now.update { it?.copy(phase = CastPhase.PREPARING) }
            withContext(Dispatchers.IO) { CastPrep(plan).prepare() }
                ?: return fail(active, "Couldn't prepare this file for casting.")
        }
        // A cancelled session must close the HLS it just prepared, since nothing else refers to it
        // yet.
        if (active !== this.active) {
            hls?.close()
            return
        }

        // Drops the previous token of a reused Active, so the old URL stops being served.
        active.token?.let { CastServer.unpublish(it) }
        val d = active.download
        val art = artFile(d)
        val token = CastServer.publish(Served(file, "video/mp4", hls, art))
        active.token = token
        // An IPv6 address must be bracketed in a URL, for example fe80::1 becomes [fe80::1].
        val host = if (me.contains(':')) "[$me]" else me
        val port = CastServer.server?.localPort ?: 0
        val base = "http://$host:$port/t/$token/"

        // Probe duration is in microseconds; 5,400,000,000 µs gives 5,400,000 ms.
        val durMs = probe.durationUs / 1000
        active.durMs = durMs

        val media = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, d.title)
            val subtitle = if (d.isEpisode) {
                // Empty parts are dropped, so an episode with no title shows just "S1 E2". Films
                // show the year, or no subtitle when it is empty.
                listOf("S${d.season} E${d.number}", d.episodeTitle).filter { it.isNotEmpty() }.joinToString(" · ")
            } else {
                d.year.ifEmpty { null }
            }
            if (subtitle != null) putString(MediaMetadata.KEY_SUBTITLE, subtitle)
            if (art != null) addImage(WebImage(Uri.parse("${base}art")))
        }
        val url = if (hls != null) "${base}master.m3u8" else "${base}video.mp4"
        val type = if (hls != null) "application/x-mpegURL" else "video/mp4"

        val info = MediaInfo.Builder(url)
            .setContentType(type)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(media)
            .setStreamDuration(durMs)
            .apply {
                // HLS prepared here uses fragmented MP4 segments, and the receiver must be told so
                // for both audio and video.
                if (hls != null) {
                    setHlsSegmentFormat("fmp4")
                    setHlsVideoSegmentFormat("fmp4")
                }
            }
            .build()

        val remote = session.remoteMediaClient
            ?: return fail(active, "Couldn't start playback on ${active.device.name}.")
        // Removes listeners left from an earlier attempt on this Active, so events aren't handled
        // twice.
        detach(active)
        active.client = remote
        val callback = AttachCallback(active, remote)
        // Called about once a second (the 1000 passed below).
        val progress = CastProgressListener(active)
        remote.registerCallback(callback)
        remote.addProgressListener(progress, 1000)
        active.callback = callback
        active.progress = progress

        // Worked out before loading so playback starts at the resume point, not with a later seek.
        val start = resumeMs(d, durMs)
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime(start)
            .build()
        CastLog.i("load sent: ${if (hls != null) "master.m3u8" else "video.mp4"}, start at ${start / 1000} s")
        // A failed load is only logged here; AttachCallback turns receiver errors into a retry or
        // fail.
        remote.load(request).setResultCallback(CastStatusCallback)
        CastService.refresh(context)
    }

    // ---- DLNA ---------------------------------------------------------

    suspend fun startDlna(active: Active, file: File) {
        // Devices found live are tried first, then ones remembered in Dlna.known from earlier
        // discovery.
        val renderer = Dlna.devices.value.firstOrNull { it.item.id == active.device.id }
            ?: Dlna.known.values.firstOrNull { it.item.id == active.device.id }
            ?: return fail(active, "Couldn't find ${active.device.name}.")
        active.renderer = renderer

        // Probing may fail here without ending the session: duration then counts as 0 and no audio
        // warning is shown.
        val probe = withContext(Dispatchers.IO) { Prober.probe(file) }

        val me = withContext(Dispatchers.IO) { Dlna.localAddress(renderer.host) }
            ?: return fail(active, "This phone and ${active.device.name} aren't on the same network.")
        // sink is the TV's protocol list. Example: for an mkv and a sink listing
        // "http-get:*:video/x-mkv:*", video/x-mkv is chosen; with no match, video/x-matroska.
        val sink = Dlna.sink(renderer)
        // The first type the TV lists as playable, else the first candidate.
        val type = when (file.extension.lowercase()) {
            "ts", "m2ts", "mts" -> listOf("video/vnd.dlna.mpeg-tts", "video/mp2t", "video/mpeg")
            "mkv" -> listOf("video/x-matroska", "video/x-mkv", "video/mkv")
            "avi" -> listOf("video/x-msvideo", "video/avi")
            "wmv" -> listOf("video/x-ms-wmv")
            "mpg", "mpeg" -> listOf("video/mpeg")
            "mov" -> listOf("video/quicktime")
            "webm" -> listOf("video/webm")
            "m4v", "mp4" -> listOf("video/mp4")
            else -> listOf("video/mp4")
        }.let { all -> all.firstOrNull { sink.contains(":$it:", ignoreCase = true) } ?: all.first() }

        CastLog.i(
            "cast ${file.extension} to ${active.device.name} (DLNA, ${active.device.detail}) as $type" +
                "; TV lists ${sink.split(',').count { it.isNotBlank() }} types; phone at $me",
        )

        // Served as one file, without transcoding.
        val art = artFile(active.download)
        val token = CastServer.publish(Served(file, type, null, art))
        active.token = token
        val host = if (me.contains(':')) "[$me]" else me
        val port = CastServer.server?.localPort ?: 0
        val base = "http://$host:$port/t/$token/"

        // The served name keeps the real extension, as DLNA gets the file itself and not an MP4 or
        // HLS stream.
        val name = "video.${file.extension.lowercase()}"
        val url = "$base$name"
        val durMs = (probe?.durationUs ?: 0) / 1000
        active.durMs = durMs
        val artUrl = art?.let { "${base}art" }
        // Title and URLs are escaped, since they go into XML that is itself sent as a request
        // value. The protocolInfo carries the chosen type. Duration is written only when known, as
        // h:m:s with ".000" added.
        val didl = buildString {
            append("""<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" """)
            append("""xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/" """)
            append("""xmlns:dlna="urn:schemas-dlna-org:metadata-1-0/">""")
            append("""<item id="beam" parentID="0" restricted="1">""")
            append("<dc:title>${Dlna.esc(active.download.playerTitle)}</dc:title>")
            append("<upnp:class>object.item.videoItem.movie</upnp:class>")
            if (artUrl != null) append("<upnp:albumArtURI>${Dlna.esc(artUrl)}</upnp:albumArtURI>")
            append("""<res protocolInfo="http-get:*:$type:DLNA.ORG_OP=01;DLNA.ORG_CI=0;""")
            append("""DLNA.ORG_FLAGS=01700000000000000000000000000000" """)
            append("""size="${file.length()}"""")
            if (durMs > 0) append(" duration=\"${Dlna.hms(durMs)}.000\"")
            append(">${Dlna.esc(url)}</res></item></DIDL-Lite>")
        }

        // Clears whatever the TV was playing. Because stop suspends, the session is checked again
        // before the new URI is sent.
        Dlna.stop(renderer)
        if (active !== this.active) return
        if (!Dlna.setUri(renderer, url, didl)) {
            return fail(active, "${active.device.name} didn't take the video. On Samsung TVs, choose Allow when the TV asks.")
        }
        // A refused play is only logged; the poll below decides what happens next from the TV's
        // reported state.
        val played = Dlna.play(renderer)
        CastLog.i("DLNA: video accepted, play ${if (played) "accepted" else "refused"}")

        // Warn that some TVs play DTS and TrueHD audio without sound.
        probe?.audio?.firstOrNull()?.let { track ->
            if (!renderer.beamReceiver && (track.mime.startsWith("audio/vnd.dts") || track.mime == "audio/true-hd")) {
                BeamStore.messages.tryEmit("This file's audio is ${track.label}. Some TVs play it without sound.")
            }
        }
        app?.let { CastService.refresh(it) }

        val start = resumeMs(active.download, durMs)
        // Polling runs as its own job so finish can cancel it, and it seeks to start once playback
        // begins.
        active.poll = scope.launch { pollDlna(active, renderer, start) }
    }

    /**
     * Polls the TV once a second while this Active is current. It copies position into the Active,
     * drives the phase and saves progress. It ends the session after 15 unanswered polls in a row
     * (about 15 s) or after two stopped polls once something has played.
     */
    private suspend fun pollDlna(active: Active, renderer: Renderer, start: Long) {
        var failed = 0
        var idle = 0
        // A start this close to the beginning needs no seek.
        var seeked = start < 5000
        var last: String? = null
        while (scope.isActive && this.active === active) {
            val state = Dlna.state(renderer)
            // Logs only changes, so a steady state doesn't repeat every second.
            if (state != last) {
                CastLog.i("DLNA status: ${state ?: "no answer"}")
                last = state
            }
            if (state == null) {
                failed += 1
                if (failed >= 15) return fail(active, "Lost contact with ${active.device.name}.")
                delay(1000)
                continue
            }
            failed = 0
            // Position is read only in these states, and zero values leave the last known ones in
            // place.
            if (state == "PLAYING" || state == "PAUSED_PLAYBACK") {
                val pos = Dlna.position(renderer)
                if (pos != null) {
                    if (pos.first > 0) active.posMs = pos.first
                    if (pos.second > 0) active.durMs = pos.second
                }
            }
            when (state) {
                "PLAYING" -> {
                    active.played = true
                    setPhase(CastPhase.PLAYING)
                    if (!seeked) {
                        val dur = active.durMs
                        // With start 3,595,000 and duration 3,600,000, start isn't below
                        // 3,590,000, so no seek is sent. An unknown duration always seeks.
                        if (dur <= 0 || start < dur - 10_000) Dlna.seek(renderer, start)
                        seeked = true
                    }
                    idle = 0
                }

                "PAUSED_PLAYBACK" -> setPhase(CastPhase.PAUSED)

                "TRANSITIONING" -> setPhase(CastPhase.BUFFERING)

                "NO_MEDIA_PRESENT", "STOPPED" -> {
                    // Only finish once something has played.
                    if (active.played) {
                        idle += 1
                        if (idle >= 2) {
                            val dur = active.durMs
                            // No stopRemote here: the TV has already stopped on its own.
                            val watched = dur > 0 && active.posMs > dur * 9 / 10
                            finish(active, finished = watched, stopRemote = false)
                            return
                        }
                    }
                }
            }
            now.update { it?.copy(posMs = active.posMs, durMs = active.durMs) }
            save(active, force = false)
            delay(1000)
        }
    }

    // ---- shared -------------------------------------------------------

    private fun artFile(d: Download): File? =
        d.art.takeIf { it.isNotEmpty() }?.let { File(it) }?.takeIf { it.isFile }
            ?: Downloads.savedArt(d.poster)

    private fun resumeMs(d: Download, durMs: Long): Long {
        // The library resume point is used only while online; offline falls back to the download's
        // own position.
        val saved = if (BeamStore.conn.value is Online) BeamStore.libraryResume(d.key) else null
        // A saved position wins, then a percentage. With prog 50 and 3,600,000 ms, the start is
        // 1,800,000 ms. Values 0, 98 and above, or an unknown duration give 0. Local progress
        // counts only when nothing was saved and the download isn't watched.
        val start = when {
            saved?.watched == true -> 0L
            (saved?.posMs ?: 0) > 0 -> saved!!.posMs
            saved != null && saved.prog in 1..97 && durMs > 0 -> durMs * saved.prog / 100
            saved == null && !d.watched -> d.posMs
            else -> 0L
        }
        // A start within the last ten seconds restarts from 0. An unknown duration keeps the start
        // as it is.
        return if (durMs <= 0 || start <= durMs - 10_000) start else 0L
    }

    /** Shows an error and ends the session, stopping the receiver. */
    fun fail(active: Active, why: String) {
        // An error from a session that has already been replaced is dropped silently.
        if (active !== this.active) return
        CastLog.w(why, null)
        BeamStore.messages.tryEmit(why)
        finish(active, finished = false, stopRemote = true)
    }

    fun finish(active: Active, finished: Boolean, stopRemote: Boolean, keepServer: Boolean = false) {
        if (active !== this.active) return
        // Cleared first, so a fail or finish re-entered from the calls below returns at once.
        this.active = null
        // Forced, so the last position is kept even within the ten-second throttle.
        save(active, force = true)
        if (finished) {
            // Only a download still in the list is marked.
            if (Downloads.find(active.download.key) != null) {
                Downloads.edit(active.download.key) { it.copy(watched = true) }
                Downloads.save()
            }
            // The library is told in every case, even when the download has left the list.
            BeamStore.markWatched(Downloads.sourceBase(active.download), active.download.key)
        }
        active.job?.cancel()
        active.poll?.cancel()
        detach(active)
        if (stopRemote) {
            // Ask the receiver to stop.
            if (active.session != null) runCatching { Chromecasts.castContext?.sessionManager?.endCurrentSession(true) }
            // Stop is sent in its own coroutine, so finish itself never waits on the TV.
            active.renderer?.let { r -> scope.launch { Dlna.stop(r) } }
        }
        active.token?.let { CastServer.unpublish(it) }
        // keepServer leaves now, the service, the server and other published titles in place.
        // Without it, every title's HLS is closed and the server is discarded under the CastServer
        // lock.
        if (!keepServer) {
            now.value = null
            // Nothing is served any more: stop the service and the server.
            app?.let { ctx -> runCatching { ctx.stopService(Intent(ctx, CastService::class.java)) } }
            synchronized(CastServer) {
                runCatching { CastServer.server?.close() }
                CastServer.server = null
                val served = CastServer.titles.values.toList()
                CastServer.titles.clear()
                for (s in served) {
                    runCatching { s.hls?.close() }
                }
            }
        }
    }

    fun detach(active: Active) {
        // Nothing to do when no client is attached. Unregistering is wrapped so a client that is
        // already gone doesn't throw.
        val remote = active.client ?: return
        active.callback?.let { runCatching { remote.unregisterCallback(it) } }
        active.progress?.let { runCatching { remote.removeProgressListener(it) } }
        active.callback = null
        active.progress = null
        active.client = null
    }

    fun setPhase(phase: CastPhase) {
        // Nothing happens without a current state, and an unchanged phase leaves the value as it
        // is.
        now.update { s ->
            if (s == null || s.phase == phase) s else s.copy(phase = phase)
        }
    }

    /** Records progress and posts it, at most every ten seconds unless forced. */
    fun save(active: Active, force: Boolean) {
        val pos = active.posMs
        val dur = active.durMs
        // Zero or unknown values are never saved, so a resume point isn't overwritten with 0.
        if (pos <= 0 || dur <= 0) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - active.lastSave < 10_000) return
        active.lastSave = now
        val d = active.download
        Downloads.record(pos, dur, d.key)
        // Posting stops after the first report past 92%.
        if (active.finishedSent) return
        // The report that crosses 92% is still posted. For example, with dur 100,000 and pos
        // 93,000 it is posted, and later ones are not.
        if (pos > dur * 0.92) active.finishedSent = true
        BeamStore.postProgress(Downloads.sourceBase(d), d.key, dur, pos, false)
    }

    // ---- controls -----------------------------------------------------

    /** Pauses the TV when [playing], and otherwise plays it (DlnaToggle). */
    suspend fun toggleRemote(playing: Boolean, renderer: Renderer) = DlnaToggle(playing, renderer)()

    /** Opening the remote asks for a fresh status, so it shows the position at once. */
    fun setRemoteOpen(open: Boolean) {
        if (open) refresh()
    }

    /** Asks the Cast receiver for its status now; a DLNA TV is polled every second anyway. */
    fun refresh() {
        active?.client?.let { runCatching { it.requestStatus() } }
    }

    fun seekTo(active: Active, posMs: Long) {
        // Position and the shown state update at once, before the device confirms the seek.
        active.posMs = posMs
        now.update { it?.copy(posMs = posMs) }
        // A Cast client takes priority. Otherwise the seek goes to the DLNA renderer in a
        // coroutine, and with neither only the local position changes.
        val remote = active.client
        if (remote != null) {
            remote.seek(MediaSeekOptions.Builder().setPosition(posMs).build())
        } else {
            val r = active.renderer ?: return
            scope.launch { Dlna.seek(r, posMs) }
        }
    }
}
