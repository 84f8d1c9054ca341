/*
 * Two-value enum, ADULT then KIDS, with a cached entries list built once from values().
 */
package com.example.beam.mobile.data;

import kotlin.enums.EnumEntries;

import okio.Utf8;

public enum Profile {
    ADULT,
    KIDS;

    private static final EnumEntries ENTRIES = Utf8.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
