/*
 * Immutable value summarizing a week of viewing. It holds per-day counts with their labels, and
 * totals of plays, movies, episodes and finished items. It also holds a streak and the most played
 * show with its play count. Equality, hashing and toString all cover the same nine fields, so two
 * instances built from equal values compare equal and print alike.
 */
package com.example.beam.mobile.ui;

import com.example.beam.mobile.data.Show;

import java.util.ArrayList;
import java.util.List;

import java.util.Objects;

/** Viewing stats for the current week. */
public final class WeekStats {
    public final List dayCounts;
    public final List dayLabels;
    public final int plays;
    public final int movies;
    public final int episodes;
    public final int finished;
    public final int streak;
    /**
     * May be null; hashCode treats a null show as 0.
     */
    public final Show topShow;
    public final int topShowPlays;

    /**
     * The ArrayLists are stored as List fields without copying, so later changes to the passed
     * lists show through equals, hashCode and toString.
     */
    public WeekStats(ArrayList dayCounts, ArrayList dayLabels, int plays, int movies, int episodes, int finished, int streak, Show topShow, int topShowPlays) {
        this.dayCounts = dayCounts;
        this.dayLabels = dayLabels;
        this.plays = plays;
        this.movies = movies;
        this.episodes = episodes;
        this.finished = finished;
        this.streak = streak;
        this.topShow = topShow;
        this.topShowPlays = topShowPlays;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WeekStats)) {
            return false;
        }
        WeekStats weekStats = (WeekStats) other;
        // The two lists are compared first, then the counters in field order, then the show and
        // its play count; the first mismatch returns false.
        if (!Objects.equals(this.dayCounts, weekStats.dayCounts)) {
            return false;
        }
        if (!Objects.equals(this.dayLabels, weekStats.dayLabels)) {
            return false;
        }
        if (this.plays != weekStats.plays) {
            return false;
        }
        if (this.movies != weekStats.movies) {
            return false;
        }
        if (this.episodes != weekStats.episodes) {
            return false;
        }
        if (this.finished != weekStats.finished) {
            return false;
        }
        if (this.streak != weekStats.streak) {
            return false;
        }
        if (!Objects.equals(this.topShow, weekStats.topShow)) {
            return false;
        }
        if (this.topShowPlays != weekStats.topShowPlays) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int topShowHash;
        int dayCountsHash = this.dayCounts.hashCode();
        int dayLabelsHash = this.dayLabels.hashCode();
        // Starting from dayCounts hash * 31 + dayLabels hash, then * 31, each of plays, movies,
        // episodes, finished and streak is folded in field order, each adding its hash and
        // multiplying by 31.
        int hash = ((dayCountsHash * 31) + dayLabelsHash) * 31;
        hash = (hash + Integer.hashCode(this.plays)) * 31;
        hash = (hash + Integer.hashCode(this.movies)) * 31;
        hash = (hash + Integer.hashCode(this.episodes)) * 31;
        hash = (hash + Integer.hashCode(this.finished)) * 31;
        hash = (hash + Integer.hashCode(this.streak)) * 31;
        Show show = this.topShow;
        if (show == null) {
            topShowHash = 0;
        } else {
            topShowHash = show.hashCode();
        }
        // Integer.hashCode returns its argument, so with topShow null and topShowPlays 3 the
        // result is hash * 31 + 3.
        return Integer.hashCode(this.topShowPlays) + ((hash + topShowHash) * 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WeekStats(dayCounts=");
        sb.append(this.dayCounts);
        sb.append(", dayLabels=");
        sb.append(this.dayLabels);
        sb.append(", plays=");
        sb.append(this.plays);
        sb.append(", movies=");
        sb.append(this.movies);
        sb.append(", episodes=");
        sb.append(this.episodes);
        sb.append(", finished=");
        sb.append(this.finished);
        sb.append(", streak=");
        sb.append(this.streak);
        sb.append(", topShow=");
        sb.append(this.topShow);
        sb.append(", topShowPlays=");
        sb.append(this.topShowPlays);
        sb.append(')');
        return sb.toString();
    }
}
