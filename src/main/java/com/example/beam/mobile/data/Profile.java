/*
 * Two-value enum, ADULT then KIDS, with a cached entries list built once from values().
 */
package com.example.beam.mobile.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Profile {
    ADULT,
    KIDS;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
