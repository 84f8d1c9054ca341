/*
 * Fixed set of home-screen module kinds; getEntries wraps values(), which lists them in
 * declaration order from Continue to AllShows.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Every module the home screen knows how to render.
 */
public enum HomeModule {
    Continue,
    NextUp,
    Pick,
    Week,
    Because,
    Spotlight,
    Genres,
    TopMovies,
    Decades,
    TopShows,
    AllMovies,
    AllShows;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
