/*
 * Two-value enum choosing between the movie and show libraries; getEntries wraps values().
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The two top-level libraries: movies or shows. */
public enum LibraryKind {
    MOVIES,
    SHOWS;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
