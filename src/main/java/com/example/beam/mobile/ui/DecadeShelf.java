/*
 * Immutable value for one decade shelf, holding the decade, its title count and its share, with
 * equality and hashing over all three.
 */
package com.example.beam.mobile.ui;

/** One decade shelf with its title count and share. */
public final class DecadeShelf {
    public final int decade;
    public final int count;
    public final float share;

    /**
     * Arguments come in share, decade, count order, which is not the field order.
     */
    public DecadeShelf(float share, int decade, int count) {
        this.decade = decade;
        this.count = count;
        this.share = share;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DecadeShelf)) {
            return false;
        }
        DecadeShelf shelf = (DecadeShelf) o;
        if (decade != shelf.decade) {
            return false;
        }
        if (count != shelf.count) {
            return false;
        }
        // Float.compare counts NaN as equal to itself and keeps 0.0 and -0.0 apart, which matches
        // Float.hashCode.
        return Float.compare(share, shelf.share) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(decade);
        result = result * 31 + Integer.hashCode(count);
        return result * 31 + Float.hashCode(share);
    }

    @Override
    public final String toString() {
        return "DecadeShelf(decade=" + decade + ", count=" + count + ", share=" + share + ")";
    }
}
