/*
 * Immutable history record: key, title, sub, poster and src strings, a watched flag, an int prog,
 * a long lastPlayed time and a still string. Equality compares all nine fields in declaration
 * order. ContinueItem holds one of these as its history.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class HistoryItem {
    public final String key;
    public final String title;
    public final String sub;
    public final String poster;
    public final String src;
    public final boolean watched;
    public final int prog;
    public final long lastPlayed;
    public final String still;

    public HistoryItem(String key, String title, String sub, String poster, String src, boolean watched, int prog, long lastPlayed, String still) {
        // The five checks run in field order, so when several are null the first one, starting
        // with key, is the one reported. still is not checked.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(sub, "sub");
        Objects.requireNonNull(poster, "poster");
        Objects.requireNonNull(src, "src");
        this.key = key;
        this.title = title;
        this.sub = sub;
        this.poster = poster;
        this.src = src;
        this.watched = watched;
        this.prog = prog;
        this.lastPlayed = lastPlayed;
        this.still = still;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HistoryItem)) return false;
        HistoryItem that = (HistoryItem) other;
        if (!Objects.equals(this.key, that.key)) return false;
        if (!Objects.equals(this.title, that.title)) return false;
        if (!Objects.equals(this.sub, that.sub)) return false;
        if (!Objects.equals(this.poster, that.poster)) return false;
        if (!Objects.equals(this.src, that.src)) return false;
        if (this.watched != that.watched) return false;
        if (this.prog != that.prog) return false;
        if (this.lastPlayed != that.lastPlayed) return false;
        if (!Objects.equals(this.still, that.still)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31. watched adds 1231 for true or
        // 1237 for false, and prog adds its raw value. lastPlayed goes through Long.hashCode,
        // which XORs its two halves. still is dereferenced last, so hashing needs a non-null still
        // even though the constructor does not check it.
        int result = this.key.hashCode();
        result = (result * 31) + this.title.hashCode();
        result = (result * 31) + this.sub.hashCode();
        result = (result * 31) + this.poster.hashCode();
        result = (result * 31) + this.src.hashCode();
        result = (result * 31) + Boolean.hashCode(this.watched);
        result = (result * 31) + prog;
        result = (result * 31) + Long.hashCode(this.lastPlayed);
        return (result * 31) + this.still.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("HistoryItem(key=").append(this.key).append(", title=").append(this.title).append(", sub=").append(this.sub).append(", poster=").append(this.poster).append(", src=").append(this.src).append(", watched=").append(this.watched).append(", prog=").append(this.prog).append(", lastPlayed=").append(this.lastPlayed).append(", still=").append(this.still).append(")").toString();
    }
}
