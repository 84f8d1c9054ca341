/*
 * Fixed set of home-screen module kinds; getEntries wraps values(), which lists them in
 * declaration order from Continue to AllShows.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;

import okio.Utf8;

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

    private static final EnumEntries $ENTRIES = Utf8.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
