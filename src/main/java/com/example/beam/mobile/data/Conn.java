/*
 * Empty marker type implemented by the Connecting, NoHost, Offline, Online and WebOff classes.
 */
package com.example.beam.mobile.data;

public interface Conn {}
