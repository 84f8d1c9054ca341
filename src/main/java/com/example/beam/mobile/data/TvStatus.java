/*
 * Immutable TV status: a DLNA-enabled flag, a model string and a NowPlaying that may be null. It
 * is compared, hashed and printed field by field.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class TvStatus {
    public final boolean dlnaEnabled;
    public final String model;
    // May be null.
    public final NowPlaying playing;

    public TvStatus(boolean dlnaEnabled, String model, NowPlaying playing) {
        this.dlnaEnabled = dlnaEnabled;
        this.model = model;
        this.playing = playing;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TvStatus)) return false;
        TvStatus that = (TvStatus) other;
        if (this.dlnaEnabled != that.dlnaEnabled) return false;
        if (!Objects.equals(this.model, that.model)) return false;
        if (!Objects.equals(this.playing, that.playing)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. model must be non-null here,
        // while a null playing adds 0. For example, a false flag, model hash m and no playing give
        // (1237*31 + m)*31.
        int result = Boolean.hashCode(this.dlnaEnabled);
        result = (result * 31) + this.model.hashCode();
        return (result * 31) + (this.playing == null ? 0 : this.playing.hashCode());
    }

    @Override
    public final String toString() {
        return "TvStatus(dlnaEnabled=" + dlnaEnabled + ", model=" + model + ", playing=" + playing + ")";
    }
}
