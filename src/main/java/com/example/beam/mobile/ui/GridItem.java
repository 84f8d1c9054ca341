/*
 * Immutable value for one poster cell in the library grid, holding its key, display text, watch
 * state, progress, genres, rating and last-played time. Equality and hashing span all eleven
 * fields, so two items differ whenever any one of them changes.
 */
package com.example.beam.mobile.ui;

import java.util.List;

import java.util.Objects;

/** One poster in the library grid. */
public final class GridItem {
    public final String key;
    public final String title;
    public final String year;
    public final String poster;
    public final String subtitle;
    public final boolean watched;
    /**
     * Stored as given, with no range check and no link to inProgress or watched.
     */
    public final int progress;
    public final boolean inProgress;
    /**
     * Genre ids; equality and hashing defer to the list's own equals and
     * hashCode, which the List contract defines by element order.
     */
    public final List<Integer> genres;
    /**
     * Compared with Double.compare in equals, so NaN equals NaN and 0.0 differs from -0.0.
     */
    public final double imdb;
    /**
     * Compared with plain == and hashed through Long.hashCode, which folds the high and low 32
     * bits together.
     */
    public final long lastPlayed;

    /**
     * Every String parameter and genres go through checkNotNullParameter; the flags and numbers
     * take any value.
     */
    public GridItem(String key, String title, String year, String poster, String subtitle, boolean watched, int progress, boolean inProgress, List<Integer> genres, double imdb, long lastPlayed) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(year, "year");
        Objects.requireNonNull(poster, "poster");
        Objects.requireNonNull(subtitle, "subtitle");
        Objects.requireNonNull(genres, "genres");
        this.key = key;
        this.title = title;
        this.year = year;
        this.poster = poster;
        this.subtitle = subtitle;
        this.watched = watched;
        this.progress = progress;
        this.inProgress = inProgress;
        this.genres = genres;
        this.imdb = imdb;
        this.lastPlayed = lastPlayed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GridItem)) {
            return false;
        }
        GridItem item = (GridItem) o;
        if (!Objects.equals(key, item.key)) {
            return false;
        }
        if (!Objects.equals(title, item.title)) {
            return false;
        }
        if (!Objects.equals(year, item.year)) {
            return false;
        }
        if (!Objects.equals(poster, item.poster)) {
            return false;
        }
        if (!Objects.equals(subtitle, item.subtitle)) {
            return false;
        }
        if (watched != item.watched) {
            return false;
        }
        if (progress != item.progress) {
            return false;
        }
        if (inProgress != item.inProgress) {
            return false;
        }
        if (!Objects.equals(genres, item.genres)) {
            return false;
        }
        if (Double.compare(imdb, item.imdb) != 0) {
            return false;
        }
        return lastPlayed == item.lastPlayed;
    }

    @Override
    public final int hashCode() {
        // Reference fields are hashed directly, relying on the constructor's null checks.
        int result = key.hashCode();
        result = result * 31 + title.hashCode();
        result = result * 31 + year.hashCode();
        result = result * 31 + poster.hashCode();
        result = result * 31 + subtitle.hashCode();
        // Boolean.hashCode maps the flags to fixed values, 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(watched);
        result = result * 31 + Integer.hashCode(progress);
        result = result * 31 + Boolean.hashCode(inProgress);
        result = result * 31 + genres.hashCode();
        result = result * 31 + Double.hashCode(imdb);
        return result * 31 + Long.hashCode(lastPlayed);
    }

    @Override
    public final String toString() {
        return "GridItem(key=" + key + ", title=" + title + ", year=" + year + ", poster=" + poster + ", subtitle="
                + subtitle + ", watched=" + watched + ", progress=" + progress + ", inProgress=" + inProgress
                + ", genres=" + genres + ", imdb=" + imdb + ", lastPlayed=" + lastPlayed + ")";
    }
}
