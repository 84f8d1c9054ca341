/*
 * Two-value enum choosing between the movie and show libraries; getEntries wraps values().
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;

import okio.Utf8;

/** The two top-level libraries: movies or shows. */
public enum LibraryKind {
    MOVIES,
    SHOWS;

    private static final EnumEntries $ENTRIES = Utf8.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
