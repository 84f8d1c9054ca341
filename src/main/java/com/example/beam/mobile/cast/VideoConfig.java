/*
 * Immutable codec setup taken from the container: FourCC, configuration box type and raw bytes,
 * plus a codecs string. Note that the constructor takes codecs before box.
 */
package com.example.beam.mobile.cast;

/** The container's own codec configuration box, carried verbatim. */
public final class VideoConfig {
  /** The announced FourCC, e.g. `avc1`. */
  public final String fourcc;
  /** The type of the configuration box, e.g. `avcC`, `hvcC`, `av1C`. */
  public final String boxType;
  public final byte[] box;
  public final String codecs;

  public VideoConfig(String fourcc, String boxType, String codecs, byte[] box) {
    this.fourcc = fourcc;
    this.boxType = boxType;
    this.box = box;
    this.codecs = codecs;
  }
}
