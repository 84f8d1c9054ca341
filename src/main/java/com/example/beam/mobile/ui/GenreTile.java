/*
 * Immutable value for one genre tile, holding an id, name, title count, poster and hue, with
 * equality, hashing and toString over every field.
 */
package com.example.beam.mobile.ui;

import java.util.Objects;

/** A genre tile: id, name, title count, a poster and a hue. */
public final class GenreTile {
    public final int id;
    public final String name;
    public final int count;
    public final String poster;
    public final float hue;

    /**
     * No argument is null-checked here, unlike GridItem, so name and poster may arrive as null.
     */
    public GenreTile(int id, String name, int count, String poster, float hue) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.poster = poster;
        this.hue = hue;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GenreTile)) {
            return false;
        }
        GenreTile tile = (GenreTile) o;
        if (id != tile.id) {
            return false;
        }
        // name and poster may be null, so they are compared with Objects.equals rather than by
        // calling equals on a field.
        if (!Objects.equals(name, tile.name)) {
            return false;
        }
        if (count != tile.count) {
            return false;
        }
        if (!Objects.equals(poster, tile.poster)) {
            return false;
        }
        // hue goes through Float.compare, so a NaN hue still equals itself, consistent with
        // Float.hashCode.
        return Float.compare(hue, tile.hue) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(id);
        // A null name or poster contributes 0, so tiles with missing text still hash without
        // failing.
        result = result * 31 + (name == null ? 0 : name.hashCode());
        result = result * 31 + Integer.hashCode(count);
        result = result * 31 + (poster == null ? 0 : poster.hashCode());
        return result * 31 + Float.hashCode(hue);
    }

    @Override
    public final String toString() {
        return "GenreTile(id=" + id + ", name=" + name + ", count=" + count + ", poster=" + poster + ", hue=" + hue
                + ")";
    }
}
