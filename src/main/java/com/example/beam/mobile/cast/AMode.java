/*
 * Two modes, PASS and TRANSCODE, with their entries list built once from values().
 */
package com.example.beam.mobile.cast;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AMode {
    PASS,
    TRANSCODE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
