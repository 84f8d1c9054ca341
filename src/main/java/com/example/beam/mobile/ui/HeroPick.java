/*
 * Immutable value for the home hero's featured title. It holds label, title and subtitle text,
 * poster, backdrop and logo strings, a detail key, a show flag and progress, plus an optional play
 * label and an optional ContinueItem to resume. Equality and hashing both draw on these fields.
 */
package com.example.beam.mobile.ui;

import com.example.beam.mobile.data.ContinueItem;

import java.util.Objects;

/** The spotlight pick shown in the hero: a title plus a label. */
public final class HeroPick {
    public final String label;
    public final String title;
    public final String subtitle;
    public final String poster;
    public final String detailKey;
    public final boolean isShow;
    public final int progress;
    /**
     * playLabel and resume are the only reference fields left out of the constructor checks, and
     * equals and hashCode treat both as nullable.
     */
    public final String playLabel;
    public final String backdrop;
    public final String logo;
    /**
     * Held by reference; the pick's equality delegates to comparing this object through
     * Objects.equals.
     */
    public final ContinueItem resume;

    /**
     * Seven reference parameters pass through checkNotNullParameter; playLabel and resume do not.
     */
    public HeroPick(String label, String title, String subtitle, String poster, String detailKey, boolean isShow, int progress, String playLabel, String backdrop, String logo, ContinueItem resume) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(subtitle, "subtitle");
        Objects.requireNonNull(poster, "poster");
        Objects.requireNonNull(detailKey, "detailKey");
        Objects.requireNonNull(backdrop, "backdrop");
        Objects.requireNonNull(logo, "logo");
        this.label = label;
        this.title = title;
        this.subtitle = subtitle;
        this.poster = poster;
        this.detailKey = detailKey;
        this.isShow = isShow;
        // No range check is applied, so any int is kept and compared as is.
        this.progress = progress;
        this.playLabel = playLabel;
        this.backdrop = backdrop;
        this.logo = logo;
        this.resume = resume;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HeroPick)) {
            return false;
        }
        HeroPick pick = (HeroPick) o;
        if (!Objects.equals(label, pick.label)) {
            return false;
        }
        if (!Objects.equals(title, pick.title)) {
            return false;
        }
        if (!Objects.equals(subtitle, pick.subtitle)) {
            return false;
        }
        if (!Objects.equals(poster, pick.poster)) {
            return false;
        }
        if (!Objects.equals(detailKey, pick.detailKey)) {
            return false;
        }
        if (isShow != pick.isShow) {
            return false;
        }
        if (progress != pick.progress) {
            return false;
        }
        if (!Objects.equals(playLabel, pick.playLabel)) {
            return false;
        }
        if (!Objects.equals(backdrop, pick.backdrop)) {
            return false;
        }
        if (!Objects.equals(logo, pick.logo)) {
            return false;
        }
        return Objects.equals(resume, pick.resume);
    }

    @Override
    public final int hashCode() {
        // label through logo are hashed directly, relying on the constructor checks, while a null
        // playLabel adds 0.
        int result = label.hashCode();
        result = result * 31 + title.hashCode();
        result = result * 31 + subtitle.hashCode();
        result = result * 31 + poster.hashCode();
        result = result * 31 + detailKey.hashCode();
        result = result * 31 + Boolean.hashCode(isShow);
        result = result * 31 + Integer.hashCode(progress);
        result = result * 31 + (playLabel == null ? 0 : playLabel.hashCode());
        result = result * 31 + backdrop.hashCode();
        result = result * 31 + logo.hashCode();
        // A null resume adds nothing to the hash.
        return result + (resume == null ? 0 : resume.hashCode());
    }

    @Override
    public final String toString() {
        // resume is printed through its own toString, or as null when absent.
        return "HeroPick(label=" + label + ", title=" + title + ", subtitle=" + subtitle + ", poster=" + poster
                + ", detailKey=" + detailKey + ", isShow=" + isShow + ", progress=" + progress + ", playLabel="
                + playLabel + ", backdrop=" + backdrop + ", logo=" + logo + ", resume=" + resume + ")";
    }
}
