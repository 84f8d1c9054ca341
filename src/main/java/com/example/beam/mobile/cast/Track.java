/*
 * Wraps one track's MediaFormat with readers that never throw. Missing or unreadable keys come
 * back as null, or as 0 from the size and audio getters. getLabel turns the MIME into a display
 * name, and the media3 flag tells TrackReader which demuxer to open for this track.
 */
package com.example.beam.mobile.cast;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Locale;

/** One track: its index, its MIME, and the [MediaFormat] the source declares. */
public final class Track {
  public final int index;
  public final String mime;
  public final MediaFormat format;

  /** This track is read by [MkvReader] rather than the platform demuxer. */
  public final boolean media3;

  public Track(int index, String mime, MediaFormat format, boolean media3) {
    this.index = index;
    this.mime = mime;
    this.format = format;
    this.media3 = media3;
  }

  /** A read that does not exist or that fails is null. */
  public Integer readInt(String key) {
    try {
      // A missing key gives null straight away, and a key stored with another type makes
      // getInteger throw, which the catch also turns into null.
      return format.containsKey(key) ? format.getInteger(key) : null;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Returns the declared duration in microseconds, or null when it is absent or unreadable.
   */
  public Long readDuration() {
    try {
      return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : null;
    } catch (Throwable e) {
      return null;
    }
  }

  public byte[] bytes(String key) {
    try {
      if (!format.containsKey(key)) {
        return null;
      }
      ByteBuffer b = format.getByteBuffer(key);
      if (b == null) {
        return null;
      }
      // The duplicate has its own position and limit, so rewinding it leaves the format's buffer
      // as it was; copying from 0 takes everything up to the limit, wherever the original position
      // stood.
      ByteBuffer copy = b.duplicate();
      copy.position(0);
      byte[] out = new byte[copy.remaining()];
      copy.get(out);
      return out;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * 0 stands for both missing and unreadable, so callers cannot tell those cases apart from a real
   * zero.
   */
  public int getWidth() {
    Integer v = readInt(MediaFormat.KEY_WIDTH);
    return v != null ? v : 0;
  }

  public int getHeight() {
    Integer v = readInt(MediaFormat.KEY_HEIGHT);
    return v != null ? v : 0;
  }

  public int getChannels() {
    Integer v = readInt(MediaFormat.KEY_CHANNEL_COUNT);
    return v != null ? v : 0;
  }

  public int getSampleRate() {
    Integer v = readInt(MediaFormat.KEY_SAMPLE_RATE);
    return v != null ? v : 0;
  }

  /** A readable name for the track's format; unknown MIMEs fall back to their upper-cased subtype. */
  public String getLabel() {
    String m = this.mime;
    if ("audio/mp4a-latm".equals(m)) return "AAC";
    if ("audio/ac3".equals(m)) return "AC-3";
    if ("audio/eac3".equals(m)) return "E-AC-3";
    if ("audio/eac3-joc".equals(m)) return "E-AC-3 Atmos";
    if (m.startsWith("audio/vnd.dts")) return "DTS";
    if ("audio/true-hd".equals(m)) return "TrueHD";
    if ("audio/mpeg".equals(m)) return "MP3";
    if ("audio/opus".equals(m)) return "Opus";
    if ("audio/vorbis".equals(m)) return "Vorbis";
    if ("audio/flac".equals(m)) return "FLAC";
    if ("video/avc".equals(m)) return "H.264";
    if ("video/hevc".equals(m)) return "H.265";
    // Example: "video/av01" gives "AV01", and a MIME with no slash is upper-cased whole.
    int slash = m.indexOf('/');
    return (slash == -1 ? m : m.substring(slash + 1)).toUpperCase(Locale.ROOT);
  }
}
