/*
 * Immutable playback report: title, source and state strings plus a position and a duration in
 * milliseconds. It compares field by field and is printed as NowPlaying(...). TvStatus may hold
 * one as its playing field.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class NowPlaying {
    public final String title;
    public final String source;
    public final String state;
    public final long posMs;
    public final long durMs;

    public NowPlaying(String title, String source, String state, long posMs, long durMs) {
        this.title = title;
        this.source = source;
        this.state = state;
        this.posMs = posMs;
        this.durMs = durMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NowPlaying)) return false;
        NowPlaying that = (NowPlaying) other;
        if (!Objects.equals(this.title, that.title)) return false;
        if (!Objects.equals(this.source, that.source)) return false;
        if (!Objects.equals(this.state, that.state)) return false;
        if (this.posMs != that.posMs) return false;
        if (this.durMs != that.durMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // title, source and state are hashed without null checks, so all three must be non-null
        // for hashCode, although the constructor accepts nulls. With posMs and durMs both 0, each
        // Long.hashCode adds 0, so the result is the string part times 31 times 31.
        int result = this.title.hashCode();
        result = (result * 31) + this.source.hashCode();
        result = (result * 31) + this.state.hashCode();
        result = (result * 31) + Long.hashCode(this.posMs);
        return (result * 31) + Long.hashCode(this.durMs);
    }

    @Override
    public final String toString() {
        return "NowPlaying(title=" + title + ", source=" + source + ", state=" + state + ", posMs=" + posMs + ", durMs=" + durMs + ")";
    }
}
