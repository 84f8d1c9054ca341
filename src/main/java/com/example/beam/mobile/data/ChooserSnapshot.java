/*
 * Immutable snapshot of two poster lists plus movie and show counts for adults and kids. Equality
 * compares the lists with Objects.equals and the four counts by value. hashCode folds all six
 * fields in declaration order, so equal snapshots hash alike.
 */
package com.example.beam.mobile.data;

import java.util.List;

import java.util.Objects;

public final class ChooserSnapshot {
    /**
     * Both lists are stored as passed, not copied, so later changes to a list show through this
     * snapshot and change its hash.
     */
    public final List<String> adultPosters;
    public final List<String> kidsPosters;
    public final int adultMovies;
    public final int adultShows;
    public final int kidsMovies;
    public final int kidsShows;

    public ChooserSnapshot(List<String> adultPosters, List<String> kidsPosters, int adultMovies, int adultShows, int kidsMovies, int kidsShows) {
        this.adultPosters = adultPosters;
        this.kidsPosters = kidsPosters;
        this.adultMovies = adultMovies;
        this.adultShows = adultShows;
        this.kidsMovies = kidsMovies;
        this.kidsShows = kidsShows;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChooserSnapshot)) return false;
        ChooserSnapshot that = (ChooserSnapshot) other;
        if (!Objects.equals(this.adultPosters, that.adultPosters)) return false;
        if (!Objects.equals(this.kidsPosters, that.kidsPosters)) return false;
        if (this.adultMovies != that.adultMovies) return false;
        if (this.adultShows != that.adultShows) return false;
        if (this.kidsMovies != that.kidsMovies) return false;
        if (this.kidsShows != that.kidsShows) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field. With two empty
        // lists (List hash 1) and counts 2, 3, 4, 5: 1*31+1=32, 32*31+2=994, 994*31+3=30817,
        // 30817*31+4=955331, 955331*31+5=29615266.
        int result = this.adultPosters.hashCode();
        result = (result * 31) + this.kidsPosters.hashCode();
        result = (result * 31) + adultMovies;
        result = (result * 31) + adultShows;
        result = (result * 31) + kidsMovies;
        return (result * 31) + kidsShows;
    }

    @Override
    public final String toString() {
        return "ChooserSnapshot(adultPosters=" + adultPosters + ", kidsPosters=" + kidsPosters + ", adultMovies=" + adultMovies + ", adultShows=" + adultShows + ", kidsMovies=" + kidsMovies + ", kidsShows=" + kidsShows + ")";
    }
}
