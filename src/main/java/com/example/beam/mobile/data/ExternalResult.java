/*
 * Immutable record of a position and a duration in milliseconds plus a completion flag. It has
 * value equality and a 31-based hash over all three fields.
 */
package com.example.beam.mobile.data;

public final class ExternalResult {
    public final long positionMs;
    public final long durationMs;
    public final boolean completed;

    public ExternalResult(long positionMs, long durationMs, boolean completed) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.completed = completed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExternalResult)) return false;
        ExternalResult that = (ExternalResult) other;
        if (this.positionMs != that.positionMs) return false;
        if (this.durationMs != that.durationMs) return false;
        if (this.completed != that.completed) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the high and low 32 bits. With positionMs 1000, durationMs 2000 and
        // completed true: 1000*31=31000, +2000=33000, *31=1023000, +1231 (true's hash)=1024231.
        int result = Long.hashCode(this.positionMs);
        result = (result * 31) + Long.hashCode(this.durationMs);
        return (result * 31) + Boolean.hashCode(this.completed);
    }

    @Override
    public final String toString() {
        return "ExternalResult(positionMs=" + positionMs + ", durationMs=" + durationMs + ", completed=" + completed + ")";
    }
}
