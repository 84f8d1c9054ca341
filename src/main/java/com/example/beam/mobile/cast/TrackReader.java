/*
 * Opens one demuxer per track, choosing it by the track's media3 flag, and copies each sample out
 * of a reusable buffer. The buffer starts at the declared max input size, clamped to 2–64 MiB, and
 * is doubled whenever a read rejects it as too small.
 */
package com.example.beam.mobile.cast;

import android.media.MediaFormat;

import java.io.Closeable;
import java.nio.ByteBuffer;

/** Reads the samples of one track, through [MkvReader] or the platform demuxer. */
public final class TrackReader implements Closeable {
  public final Demux ex;
  public ByteBuffer buf;

  public TrackReader(String source, Track track) {
    int i = track.index;
    this.ex = track.media3 ? new MkvReader(source, i) : new PlatformDemux(source, i);
    Integer declared = track.readInt(MediaFormat.KEY_MAX_INPUT_SIZE);
    // Example: a declared 1 MiB gives 2 MiB, 100 MiB gives 64 MiB, and no declaration gives 2 MiB.
    this.buf =
        ByteBuffer.allocate(
            declared != null
                ? Math.min(Math.max(declared, 2 * 1024 * 1024), 64 * 1024 * 1024)
                : 2 * 1024 * 1024);
  }

  /** Failures while closing the demuxer are ignored. */
  @Override
  public void close() {
    try {
      ex.close();
    } catch (Throwable e) {
      // ignored
    }
  }

  /**
   * The next sample, or null when the track is done. A sample larger than our buffer throws, so we
   * double the buffer and take it again, up to 64 MiB.
   */
  public byte[] read() {
    while (true) {
      buf.clear();
      int n;
      try {
        n = ex.read(buf);
      } catch (IllegalArgumentException e) {
        // Once a buffer of at least 64 MiB still fails, the track ends as if it were done.
        if (buf.capacity() >= 64 * 1024 * 1024) { return null; }
        buf = ByteBuffer.allocate(buf.capacity() * 2);
        continue;
      }
      if (n < 0) { return null; }
      byte[] out = new byte[n];
      // The copy always starts at index 0, whatever position the read left behind.
      buf.position(0);
      buf.get(out, 0, n);
      return out;
    }
  }
}
