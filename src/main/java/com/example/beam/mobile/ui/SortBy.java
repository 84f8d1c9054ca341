/*
 * Enumerates the sort orders a list can use, each paired with the label shown to the user; labels
 * differ from constant names, as YEAR shows Newest.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SortBy {
    TITLE("Title"),
    YEAR("Newest"),
    RATING("IMDb rating"),
    RECENT("Recently watched");

    private final String label;

    SortBy(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    @SuppressWarnings("unchecked")
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
