/*
 * Immutable video sample holding its presentation time in microseconds, the frame bytes as passed
 * in (not copied), and its sync flag.
 */
package com.example.beam.mobile.cast;

/** A video frame: its presentation timestamp and its bytes. */
public final class VFrame {
  public final long ptsUs;
  public final byte[] data;
  /** True for a sync (key) frame. */
  public final boolean sync;

  public VFrame(long ptsUs, byte[] data, boolean sync) {
    this.ptsUs = ptsUs;
    this.data = data;
    this.sync = sync;
  }
}
