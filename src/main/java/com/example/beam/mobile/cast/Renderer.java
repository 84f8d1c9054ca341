/*
 * Immutable record of one discovered cast renderer: its device item, host, and the AVTransport and
 * ConnectionManager entries, each kept as a value plus its service type. It also records whether
 * the device calls itself a beam receiver, all fixed at construction.
 */
package com.example.beam.mobile.cast;

/** A renderer device with its AVTransport and ConnectionManager service entries. */
public final class Renderer {
  public final CastDeviceItem item;
  public final String host;
  public final String avt;
  public final String avtType;
  public final String cm;
  public final String cmType;
  /** True when the device describes itself as a beam receiver. */
  public final boolean beamReceiver;

  public Renderer(
      CastDeviceItem item,
      String host,
      String avt,
      String avtType,
      String cm,
      String cmType,
      boolean beamReceiver) {
    this.item = item;
    this.host = host;
    this.avt = avt;
    this.avtType = avtType;
    this.cm = cm;
    this.cmType = cmType;
    this.beamReceiver = beamReceiver;
  }
}
