/*
 * Immutable detail record: text fields, an int meta score, a double tmdb rating, a backdrop, a
 * cast list and a logo. Equality checks every field in declaration order and stops at the first
 * mismatch. toString prints them in the same order.
 */
package com.example.beam.mobile.data;

import java.util.List;

import java.util.Objects;

public final class Detail {
    public final String overview;
    public final String director;
    public final String writer;
    public final String awards;
    public final String rated;
    public final String released;
    public final int meta;
    public final double tmdb;
    public final String backdrop;
    public final List<CastMember> cast;
    public final String logo;

    /**
     * The cast list is stored as passed, without a copy.
     */
    public Detail(String overview, String director, String writer, String awards, String rated, String released, int meta, double tmdb, String backdrop, List<CastMember> cast, String logo) {
        this.overview = overview;
        this.director = director;
        this.writer = writer;
        this.awards = awards;
        this.rated = rated;
        this.released = released;
        this.meta = meta;
        this.tmdb = tmdb;
        this.backdrop = backdrop;
        this.cast = cast;
        this.logo = logo;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Detail)) return false;
        Detail that = (Detail) other;
        if (!Objects.equals(this.overview, that.overview)) return false;
        if (!Objects.equals(this.director, that.director)) return false;
        if (!Objects.equals(this.writer, that.writer)) return false;
        if (!Objects.equals(this.awards, that.awards)) return false;
        if (!Objects.equals(this.rated, that.rated)) return false;
        if (!Objects.equals(this.released, that.released)) return false;
        if (this.meta != that.meta) return false;
        // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from -0.0,
        // which keeps equals consistent with Double.hashCode.
        if (Double.compare(this.tmdb, that.tmdb) != 0) return false;
        if (!Objects.equals(this.backdrop, that.backdrop)) return false;
        if (!Objects.equals(this.cast, that.cast)) return false;
        if (!Objects.equals(this.logo, that.logo)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Eleven field hashes are folded with multiplier 31. Every reference field is
        // dereferenced, so all of them must be non-null before hashing, although the constructor
        // checks none. meta is added raw: a meta of 80 adds exactly 80 at its step. tmdb goes
        // through Double.hashCode, which mixes the high and low halves of its bit pattern.
        int result = this.overview.hashCode();
        result = (result * 31) + this.director.hashCode();
        result = (result * 31) + this.writer.hashCode();
        result = (result * 31) + this.awards.hashCode();
        result = (result * 31) + this.rated.hashCode();
        result = (result * 31) + this.released.hashCode();
        result = (result * 31) + meta;
        result = (result * 31) + Double.hashCode(this.tmdb);
        result = (result * 31) + this.backdrop.hashCode();
        result = (result * 31) + this.cast.hashCode();
        return (result * 31) + this.logo.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Detail(overview=").append(this.overview).append(", director=").append(this.director).append(", writer=").append(this.writer).append(", awards=").append(this.awards).append(", rated=").append(this.rated).append(", released=").append(this.released).append(", meta=").append(this.meta).append(", tmdb=").append(this.tmdb).append(", backdrop=").append(this.backdrop).append(", cast=").append(this.cast).append(", logo=").append(this.logo).append(")").toString();
    }
}
