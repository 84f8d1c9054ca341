/*
 * Two modes, PASS and TRANSCODE, with their entries list built once from values().
 */
package com.example.beam.mobile.cast;

import kotlin.enums.EnumEntries;

import okio.Utf8;

public enum AMode {
    PASS,
    TRANSCODE;

    private static final EnumEntries $ENTRIES = Utf8.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
