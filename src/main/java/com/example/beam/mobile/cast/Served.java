/*
 * Immutable bundle of what is served for one item: a file, its MIME type, an HLS source and an
 * artwork file, all fixed at construction.
 */
package com.example.beam.mobile.cast;

import java.io.File;

public final class Served {
  public final File file;
  public final String mime;
  public final HlsSource hls;
  public final File art;

  public Served(File file, String mime, HlsSource hls, File art) {
    this.file = file;
    this.mime = mime;
    this.hls = hls;
    this.art = art;
  }
}
