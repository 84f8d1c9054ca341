/*
 * Lists the Settings sub-pages that navigation can move between, each paired with the title shown
 * for it.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Navigation targets across Settings sub-pages. */
public enum SettingsPage {
    MAIN("Settings"),
    CONNECTION("TV connection"),
    HOME("Home"),
    PLAYER("Player"),
    CASTING("Casting options"),
    ABOUT("About");

    private final String title;

    SettingsPage(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    @SuppressWarnings("unchecked")
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
