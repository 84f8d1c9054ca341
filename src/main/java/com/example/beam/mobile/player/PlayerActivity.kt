/*
 * The in-app player. PlayActions.play starts it with a queue: the TV's base, the keys and titles in
 * play order, the index to start at and the resume point (resume_ms, or resume_pct of the duration
 * when the ms are 0). Each key plays from its finished download when the phone has it, else from
 * the TV's /s/<key> stream, in a ScalingPlayerView with a display-mode button and pinch zoom.
 * Audio goes through FallbackAudioRenderer over a sink with the downmix of AudioFallback, then
 * FFmpeg; onPlayerError steps through those fallbacks before it shows an error. The position goes
 * back to the TV and to the download on pause, on leaving and when an item ends.
 */
package com.example.beam.mobile.player

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Downloads

class PlayerActivity : ComponentActivity(), Player.Listener {
    var base = ""
    var keys: Array<String> = emptyArray()
    var player: ExoPlayer? = null
    lateinit var fallback: AudioFallback
    lateinit var view: ScalingPlayerView
    lateinit var titleView: TextView
    private lateinit var modeButton: TextView

    /** Percent of the duration to start at once the duration is known; 0 when there is none to apply. */
    private var resumePct = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        base = intent.getStringExtra("base") ?: ""
        keys = intent.getStringArrayExtra("keys") ?: emptyArray()
        val titles = intent.getStringArrayExtra("titles") ?: emptyArray()
        if (keys.isEmpty()) { finish(); return }
        val resumeMs = intent.getLongExtra("resume_ms", 0L)
        resumePct = if (resumeMs > 0) 0 else intent.getIntExtra("resume_pct", 0)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fallback = AudioFallback(this)
        val p = ExoPlayer.Builder(this, FallbackRenderersFactory(this, fallback)).build()
        player = p
        view = ScalingPlayerView(this)
        view.player = p
        titleView = TextView(this).apply { setTextColor(Color.WHITE); textSize = 18f; setPadding(48, 48, 48, 24) }
        modeButton = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 16f; setPadding(48, 48, 48, 24)
            text = view.mode.label
            setOnClickListener { nextMode() }
        }
        view.onZoom = { zoom -> modeButton.text = "${view.mode.label} · ${"%.1f".format(zoom)}×" }
        // The title and the mode button show and hide with the player's controls.
        view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            titleView.visibility = visibility
            modeButton.visibility = visibility
        })
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, MATCH_PARENT, MATCH_PARENT)
            addView(titleView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))
            addView(modeButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })

        // Added after the view's own listener, so a video size change reaches this one last.
        p.addListener(this)
        p.setMediaItems(keys.mapIndexed { i, key -> item(key, titles.getOrElse(i) { "" }) },
            intent.getIntExtra("index", 0).coerceIn(0, keys.size - 1), resumeMs)
        p.prepare()
        p.play()
    }

    /** The download of [key] when it is finished, else the TV's stream of it. */
    private fun item(key: String, title: String): MediaItem {
        val local = Downloads.localFile(BeamStore.librarySize(key), key)
        val uri = if (local != null) Uri.fromFile(local) else Uri.parse("$base/s/" + Downloads.b64(key))
        return MediaItem.Builder().setMediaId(key).setUri(uri)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build()
    }

    private fun nextMode() {
        val modes = ScalingPlayerView.Mode.entries
        view.setMode(modes[(view.mode.ordinal + 1) % modes.size])
        modeButton.text = view.mode.label
        Toast.makeText(this, view.mode.hint, Toast.LENGTH_SHORT).show()
    }

    override fun onStop() {
        super.onStop()
        // Pausing sends the position (onPlayWhenReadyChanged).
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }

    // ---- progress ----

    /** Sends the position of the item at [index] to the TV and keeps it for its download. */
    private fun save(index: Int, posMs: Long, durMs: Long, watched: Boolean) {
        val key = keys.getOrNull(index) ?: return
        if (durMs <= 0 || posMs < 0) return
        Downloads.record(posMs, durMs, key)
        BeamStore.postProgress(base, key, durMs, posMs, watched)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        val p = player ?: return
        // An ended queue was saved as watched when it ended.
        if (!playWhenReady && p.playbackState != Player.STATE_ENDED) save(p.currentMediaItemIndex, p.currentPosition, p.duration, false)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) return
        // The item before played to its end.
        val timeline = player?.currentTimeline ?: return
        if (oldPosition.mediaItemIndex >= timeline.windowCount) return
        val durMs = timeline.getWindow(oldPosition.mediaItemIndex, Timeline.Window()).durationMs
        save(oldPosition.mediaItemIndex, durMs, durMs, true)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        titleView.text = mediaItem?.mediaMetadata?.title ?: ""
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val p = player ?: return
        if (playbackState == Player.STATE_READY && resumePct > 0 && p.duration > 0) {
            p.seekTo(p.duration * resumePct / 100)
            resumePct = 0
        }
        if (playbackState == Player.STATE_ENDED) {
            save(p.currentMediaItemIndex, p.duration, p.duration, true)
            finish()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // PlayerView has just given the frame the video's own aspect; the chosen mode goes back on.
        if (videoSize.width > 0 && videoSize.height > 0) {
            view.videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
        view.setMode(view.mode)
    }

    // ---- errors ----

    override fun onPlayerError(error: PlaybackException) {
        val p = player ?: return
        val format = (error as? ExoPlaybackException)?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }?.rendererFormat
        val mime = format?.sampleMimeType
        // A platform decoder failed on an audio format FFmpeg decodes: from now on that format
        // goes to FFmpeg (FallbackAudioRenderer steps aside for it).
        if (mime != null && MimeTypes.isAudio(mime) &&
            error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED &&
            AudioFallbackHelpers.ffmpegDecodes(mime) && fallback.ffmpegFormats.add("$mime|${format.channelCount}")
        ) {
            fallback.prefs.edit().putStringSet("ffmpeg_formats", HashSet(fallback.ffmpegFormats)).apply()
            p.prepare()
            return
        }
        // The output refused the audio track: one more try at this channel limit, then the limit
        // for this output steps down 8 → 6 → 2.
        if (generateSequence<Throwable>(error, CAUSE_OF_OUTPUT_FAILURE).any { IS_INITIALIZATION_EXCEPTION(it) == true }) {
            if (!fallback.outputRetried) {
                fallback.outputRetried = true
                p.prepare()
                return
            }
            if (fallback.channelLimit > 2) {
                fallback.channelLimit = if (fallback.channelLimit > 6) 6 else 2
                fallback.prefs.edit().putInt(fallback.limitKey, fallback.channelLimit).apply()
                fallback.outputRetried = false
                p.prepare()
                return
            }
        }
        val http = generateSequence<Throwable>(error, CAUSE_OF_THROWABLE).firstOrNull { IS_INVALID_RESPONSE_CODE_EXCEPTION(it) == true }
        show(if (http is HttpDataSource.InvalidResponseCodeException) "The TV answered ${http.responseCode}" else error.message ?: "Playback failed")
    }

    /** Shows [message]; the activity finishes when it is dismissed. */
    private fun show(message: String) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener(ActivityFinishListener(this)).show()
    }
}

/** MediaCodec audio with the fallback first, then FFmpeg, both over one sink that downmixes. */
private class FallbackRenderersFactory(context: Context, val fallback: AudioFallback) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(fallback.downmix)).build()

    override fun buildAudioRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean,
        audioSink: AudioSink, eventHandler: Handler, eventListener: AudioRendererEventListener, out: ArrayList<Renderer>,
    ) {
        out.add(FallbackAudioRenderer(context, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink, fallback))
        out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
    }
}
