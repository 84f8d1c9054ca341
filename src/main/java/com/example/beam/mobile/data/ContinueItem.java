/*
 * Groups a HistoryItem with a Movie and a Show, either of which may be null. Equality compares all
 * three fields with Objects.equals.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class ContinueItem {
    public final HistoryItem history;
    public final Movie movie;
    public final Show show;

    public ContinueItem(HistoryItem history, Movie movie, Show show) {
        this.history = history;
        this.movie = movie;
        this.show = show;
    }

    /** True for an episode of a show: the item opens that show's page. */
    public final boolean isShow() {
        return show != null;
    }

    /** The key of the page the item opens: its show's, else its movie's, else its history entry's. */
    public final String getKey() {
        if (show != null) return show.getKey();
        return movie != null ? movie.getKey() : history.key;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ContinueItem)) return false;
        ContinueItem that = (ContinueItem) other;
        if (!Objects.equals(this.history, that.history)) return false;
        if (!Objects.equals(this.movie, that.movie)) return false;
        if (!Objects.equals(this.show, that.show)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // history is hashed directly, so it must be non-null. A null movie or show adds 0, so an
        // item with neither hashes to history.hashCode() * 31 * 31.
        int result = this.history.hashCode();
        result = (result * 31) + (this.movie == null ? 0 : this.movie.hashCode());
        return (result * 31) + (this.show != null ? this.show.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ContinueItem(history=" + history + ", movie=" + movie + ", show=" + show + ")";
    }
}
