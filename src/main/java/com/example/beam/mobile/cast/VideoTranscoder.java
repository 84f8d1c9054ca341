/*
 * Re-encodes a time range of one video track into H.264 frames capped at 1920×1080, returned as
 * VFrame objects with length-prefixed data. The constructor fixes the output size, frame rate and
 * bitrate once, and encode uses them to run extractor → decoder → DecoderSurface texture →
 * EncoderSurface EGL swap → encoder. Each pass of encode's loop calls drain, which collects
 * encoder output and hands codec-config bytes to setConfig. setConfig fills the shared config and
 * parameterSets fields, and encode prepends parameterSets to the first frame of its result.
 */
package com.example.beam.mobile.cast;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/** H.264 frames from [Track.index] restricted to [from] − [to] µs. */
public final class VideoTranscoder {
  public final String path;
  public final Track track;
  public final int width;
  public final int height;
  public final int fps;
  public final int bitrate;

  /**
   * Set only by the first setConfig call that yields a non-null VideoConfig, and never replaced
   * after that.
   */
  public volatile VideoConfig config;
  /**
   * Length-prefixed SPS and PPS units from the first config payload that contains any; stays null
   * until then.
   */
  public byte[] parameterSets;

  public VideoTranscoder(String path, Track track) {
    this.path = path;
    this.track = track;
    // The minimum of 2 keeps the scale divisions finite. For example, 3840×2160 gets scale
    // min(0.5, 0.5) = 0.5 and becomes 1920×1080, while 1280×720 gets 1.5, which is capped to 1.0
    // so the video is never upscaled.
    int w = track.getWidth() < 2 ? 2 : track.getWidth();
    int h = track.getHeight() < 2 ? 2 : track.getHeight();
    double scale = Math.min(1920.0 / w, 1080.0 / h);
    scale = Math.min(1.0, scale);
    // Integer division then doubling forces an even size, so a scaled width of 1281 becomes 1280.
    int W = (MathKt.roundToInt(w * scale) / 2) * 2;
    if (W < 2) W = 2;
    int H = (MathKt.roundToInt(h * scale) / 2) * 2;
    if (H < 2) H = 2;
    this.width = W;
    this.height = H;
    Float fr = null;
    MediaFormat f = track.format;
    if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
      // the frame rate may be stored as an integer or as a float
      try {
        fr = (float) f.getInteger(MediaFormat.KEY_FRAME_RATE);
      } catch (Throwable th) {
        fr = null;
      }
      if (fr == null) {
        try {
          fr = f.getFloat(MediaFormat.KEY_FRAME_RATE);
        } catch (Throwable th) {
          fr = null;
        }
      }
    }
    int rateHint = 30;
    if (fr != null) {
      int r = MathKt.roundToInt(fr);
      // Rates outside 10–120 fall back to 30, so a 240 fps track is encoded with a 30 fps hint.
      rateHint = (r >= 10 && r <= 120) ? r : 30;
    }
    this.fps = rateHint;
    // The product is taken in long because 1920×1080×120×12 overflows int. At 1920×1080 and 30 fps
    // the result is 7,464,960, which is kept. At 640×360 and 30 fps it is 829,440, which is raised
    // to 2,000,000.
    long bpsLong = (long) W * H * rateHint * 12 / 100;
    this.bitrate = RangesKt.coerceIn((int) bpsLong, 2_000_000, 12_000_000);
  }

  /**
   * Pulls every available encoder output and returns false when none is ready, or true once the
   * end-of-stream buffer is released. With eos set, each dequeue waits up to 10 ms instead of
   * polling.
   */
  public final boolean drain(MediaCodec encoder, MediaCodec.BufferInfo info, ArrayList<VFrame> out, boolean eos)
          throws IOException {
    while (true) {
      int i = encoder.dequeueOutputBuffer(info, eos ? 10_000L : 0L);
      if (i == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
      if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat f = encoder.getOutputFormat();
        if (this.config == null) {
          byte[] csd0 = null;
          java.nio.ByteBuffer b0 = f.getByteBuffer("csd-0");
          if (b0 != null) {
            csd0 = new byte[b0.remaining()];
            // duplicate() reads the bytes without moving the position of the format's own buffer.
            b0.duplicate().get(csd0);
          }
          java.nio.ByteBuffer b1 = f.getByteBuffer("csd-1");
          byte[] pps = null;
          if (b1 != null) {
            pps = new byte[b1.remaining()];
            b1.duplicate().get(pps);
          }
          if (csd0 != null) {
            if (pps != null) {
              // csd-0 and csd-1 are joined into one Annex B payload so setConfig sees SPS and PPS
              // together.
              byte[] both = java.util.Arrays.copyOf(csd0, csd0.length + pps.length);
              System.arraycopy(pps, 0, both, csd0.length, pps.length);
              csd0 = both;
            }
            setConfig(csd0);
          }
        }
      } else if (i < 0) {
        // INFO_OUTPUT_BUFFERS_CHANGED or unknown: ignore on modern API
      } else {
        java.nio.ByteBuffer ob = encoder.getOutputBuffer(i);
        byte[] data = null;
        if (ob != null && info.size > 0) {
          data = new byte[info.size];
          // Only the info.size bytes starting at info.offset belong to this output.
          ob.position(info.offset);
          ob.get(data);
        }
        if (data != null) {
          int flags = info.flags;
          // Codec-config buffers feed setConfig and are never added to the frame list.
          if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            setConfig(data);
          } else {
            boolean key = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (CastMedia.isAnnexB(data)) {
              data = CastMedia.lengthPrefixed(CastMedia.split(data));
            }
            out.add(new VFrame(info.presentationTimeUs, data, key));
          }
        }
        // Every dequeued index is released, even when empty, or the encoder would run out of
        // output buffers.
        encoder.releaseOutputBuffer(i, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
      }
    }
  }

  /**
   * Returns the frames made so far even if an exception occurs, because errors are only logged.
   * The loop also stops after 90 s of wall time, whether or not the encoder has finished.
   */
  public final ArrayList<VFrame> encode(long from, long to) {
    ArrayList<VFrame> out = new ArrayList<>();
    android.media.MediaExtractor ex = new android.media.MediaExtractor();
    MediaCodec enc = null;
    MediaCodec dec = null;
    EncoderSurface encSurf = null;
    DecoderSurface decSurf = null;
    try {
      try {
        ex.setDataSource(this.path);
        ex.selectTrack(track.index);
        // Mode 0 seeks to the previous sync sample, so decoding starts at a key frame at or before
        // from. The extra frames are dropped later by the pts check.
        ex.seekTo(from, 0);
        enc = MediaCodec.createEncoderByType("video/avc");
        MediaFormat enF = MediaFormat.createVideoFormat("video/avc", width, height);
        enF.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        enF.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        enF.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        enF.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        if (android.os.Build.VERSION.SDK_INT >= 29) {
          // With B-frames off, encoder output order matches presentation order.
          enF.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        }
        enc.configure(enF, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encSurf = new EncoderSurface(enc.createInputSurface());
        enc.start();
        decSurf = new DecoderSurface();
        dec = MediaCodec.createDecoderByType(track.mime);
        // The decoder renders into the DecoderSurface's surface, and encode then redraws each
        // frame into the encoder's input surface.
        dec.configure(track.format, decSurf.surface, null, 0);
        dec.start();
        android.media.MediaCodec.BufferInfo dbi = new android.media.MediaCodec.BufferInfo();
        android.media.MediaCodec.BufferInfo encInfo = new android.media.MediaCodec.BufferInfo();
        boolean drained = false;
        boolean inDone = false;
        boolean queued = false;
        boolean outDone = false;
        long watchdogMs = 90_000;
        long tStart = SystemClock.elapsedRealtime();
        while (!drained) {
          long now = SystemClock.elapsedRealtime();
          if (now >= tStart + watchdogMs) {
            break;
          }
          if (!inDone) {
            int ixIn = dec.dequeueInputBuffer(2000L);
            if (ixIn >= 0) {
              long st = ex.getSampleTime();
              boolean sync = (ex.getSampleFlags() & android.media.MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
              int size = -1;
              // stop feeding at the first key frame at or past the end of the range
              if (st >= 0 && (!queued || !sync || to < 0 || st < to - 2000)) {
                java.nio.ByteBuffer inb = dec.getInputBuffer(ixIn);
                size = ex.readSampleData(inb, 0);
              }
              if (size < 0) {
                dec.queueInputBuffer(ixIn, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inDone = true;
              } else {
                dec.queueInputBuffer(ixIn, 0, size, st, 0);
                ex.advance();
                queued = true;
              }
            }
          }
          if (!outDone) {
            int ix = dec.dequeueOutputBuffer(dbi, 2000L);
            if (ix >= 0) {
              long pts = dbi.presentationTimeUs;
              // With from = 5,000,000 µs, a frame at 4,999,000 is kept because the 2 ms tolerance
              // lowers the bound to 4,998,000, while a frame at 4,990,000 is skipped.
              boolean skip = dbi.size == 0 || pts < from - 2000 || (to >= 0 && pts >= to - 2000);
              dec.releaseOutputBuffer(ix, !skip);
              if (!skip) {
                Semaphore ready = decSurf.ready;
                // If no frame-available signal arrives within 2.5 s, the frame is dropped.
                // drainPermits discards extra signals so the next wait matches the next frame.
                if (ready.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                  ready.drainPermits();
                  decSurf.surfaceTexture.updateTexImage();
                  decSurf.draw(width, height);
                  EGLDisplay display = encSurf.display;
                  EGLSurface eglSurface = encSurf.eglSurface;
                  // EGL takes nanoseconds, so the microsecond pts is multiplied by 1000.
                  EGLExt.eglPresentationTimeANDROID(display, eglSurface, pts * 1000);
                  EGL14.eglSwapBuffers(display, eglSurface);
                }
              }
              if ((dbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The decoder's end of stream ends encoder input. Setting outDone then makes drain
                // wait for the remaining encoder output.
                enc.signalEndOfInputStream();
                outDone = true;
              }
            }
          }
          drained = drain(enc, encInfo, out, outDone);
        }
      } catch (Exception err) {
        CastLog.INSTANCE.w("video conversion (from " + (from / 1000) + " ms, " + out.size() + " frames made)", err);
      }
    } finally {
      // Each release step is wrapped on its own, so one failure does not skip the remaining
      // releases.
      if (dec != null) {
        try {
          dec.stop();
        } catch (Throwable th) {
          // ignored
        }
        try {
          dec.release();
        } catch (Throwable th2) {
          // ignored
        }
      }
      if (decSurf != null) {
        try {
          decSurf.release();
        } catch (Throwable th6) {
          // ignored
        }
      }
      if (enc != null) {
        try {
          enc.stop();
        } catch (Throwable th3) {
          // ignored
        }
        try {
          enc.release();
        } catch (Throwable th4) {
          // ignored
        }
      }
      if (encSurf != null) {
        try {
          encSurf.release();
        } catch (Throwable th7) {
          // ignored
        }
      }
      try {
        ex.release();
      } catch (Throwable th5) {
          // ignored
      }
    }
    byte[] ps = this.parameterSets;
    // Players need SPS/PPS before the first decodable frame, so they are merged into frame 0, and
    // the key flag is forced on that frame.
    if (!out.isEmpty() && ps != null) {
      // prepend SPS/PPS to the first frame and mark it as a key frame
      VFrame k = out.get(0);
      byte[] data = k.data;
      byte[] merged = Arrays.copyOf(ps, ps.length + data.length);
      System.arraycopy(data, 0, merged, ps.length, data.length);
      out.set(0, new VFrame(k.ptsUs, merged, true));
    }
    return out;
  }

  /**
   * Ignores data that is not Annex B. Both fields are set only once, so later config buffers never
   * replace earlier ones.
   */
  public final void setConfig(byte[] data) throws IOException {
    if (!CastMedia.isAnnexB(data)) return;
    VideoConfig c = CastMedia.avc(data, null);
    if (c != null && this.config == null) {
      this.config = c;
    }
    if (this.parameterSets == null) {
      ArrayList<byte[]> nals = CastMedia.split(data);
      ArrayList<byte[]> ps = new ArrayList<>();
      for (byte[] n : nals) {
        if (n.length != 0) {
          // NAL unit types 7 (SPS) and 8 (PPS)
          int t = n[0] & 0x1F;
          if (7 <= t && t < 9) {
            ps.add(n);
          }
        }
      }
      this.parameterSets = ps.isEmpty() ? null : CastMedia.lengthPrefixed(ps);
    }
  }
}
