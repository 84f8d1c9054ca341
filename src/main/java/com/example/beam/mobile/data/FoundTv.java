/*
 * Immutable pair of a base string and a name. Only base is checked for null at construction.
 * Equality compares both fields.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class FoundTv {
    public final String base;
    public final String name;

    public FoundTv(String base, String name) {
        Objects.requireNonNull(base, "base");
        this.base = base;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FoundTv)) return false;
        FoundTv that = (FoundTv) other;
        if (!Objects.equals(this.base, that.base)) return false;
        if (!Objects.equals(this.name, that.name)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // name is dereferenced here as well, so hashing needs a non-null name even though the
        // constructor checks only base.
        int result = this.base.hashCode();
        return (result * 31) + this.name.hashCode();
    }

    @Override
    public final String toString() {
        return "FoundTv(base=" + base + ", name=" + name + ")";
    }
}
