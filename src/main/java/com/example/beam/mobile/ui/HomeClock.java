/*
 * Converts epoch-millisecond instants to the viewer's local day and hour by adding offsetMs before
 * dividing. It also derives the local-midnight start of the day containing now. Equality and
 * hashing cover both fields.
 */
package com.example.beam.mobile.ui;

/**
 * Clock for the home screen: the instant taken as "now", plus the viewer's UTC offset used to
 * decide which local day and hour a moment falls in.
 */
public final class HomeClock {
    /** The instant "now" is taken as, in epoch ms. */
    public final long now;
    /** The viewer's UTC offset in ms, applied as a local-time shift. */
    public final long offsetMs;

    public HomeClock(long now, long offsetMs) {
        this.now = now;
        this.offsetMs = offsetMs;
    }

    /** Local day number (days since the epoch) of an epoch-ms instant. */
    public final long dayOf(long epochMs) {
        // With offset +2h (7,200,000), an instant at 23:00 UTC becomes 01:00 local, so its day
        // number is one higher than in UTC.
        return (epochMs + offsetMs) / 86_400_000L;
    }

    /** Epoch-ms of the moment the viewer's local day began (local midnight). */
    public final long getDayStart() {
        // Multiplies the local day number back to ms, then subtracts the offset to return to UTC.
        // With offset +2h, local midnight is 22:00 UTC of the previous day.
        return dayOf(now) * 86_400_000L - offsetMs;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HomeClock c)) return false;
        return now == c.now && offsetMs == c.offsetMs;
    }

    @Override public int hashCode() {
        return Long.hashCode(now) * 31 + Long.hashCode(offsetMs);
    }

    /** 0..23, in the viewer's own timezone. */
    public final int hourOf(long epochMs) {
        // Holds for a non-negative epochMs + offsetMs; for example, 21:30 UTC with offset -5h
        // gives 16.
        return (int) (((epochMs + offsetMs) / 3_600_000L) % 24);
    }

    @Override public String toString() {
        return "HomeClock(now=" + now + ", offsetMs=" + offsetMs + ")";
    }
}
