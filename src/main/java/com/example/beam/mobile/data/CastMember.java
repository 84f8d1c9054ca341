/*
 * Immutable pair of two strings, name and character, compared field by field and printed as
 * CastMember(name=..., character=...).
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class CastMember {
    public final String name;
    public final String character;

    public CastMember(String name, String character) {
        this.name = name;
        this.character = character;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CastMember)) return false;
        CastMember that = (CastMember) other;
        if (!Objects.equals(this.name, that.name)) return false;
        if (!Objects.equals(this.character, that.character)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is name's hash times 31 plus character's hash, so both fields must be non-null
        // here even though the constructor accepts nulls.
        int result = name.hashCode();
        return character.hashCode() + (result * 31);
    }

    @Override
    public final String toString() {
        return "CastMember(name=" + name + ", character=" + character + ")";
    }
}
