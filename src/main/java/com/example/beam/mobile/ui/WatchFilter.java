/*
 * Enumerates the watch-state filters a list can apply, each with its display label; getEntries
 * returns one object built when the enum loads.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WatchFilter {
    ALL("All"),
    UNWATCHED("Unwatched"),
    IN_PROGRESS("In progress");

    private final String label;

    WatchFilter(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    @SuppressWarnings("unchecked")
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
