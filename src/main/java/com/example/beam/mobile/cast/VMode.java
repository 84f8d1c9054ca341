/*
 * Chooses whether video is streamed unchanged or re-encoded.
 */
package com.example.beam.mobile.cast;

public enum VMode {
  /** Stream the stored bitstream verbatim. */
  PASS,
  /** Re-encode the video. */
  TRANSCODE,
}
