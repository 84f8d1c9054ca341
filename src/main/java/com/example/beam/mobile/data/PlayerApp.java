/*
 * Describes a launchable app by its label, an Android ComponentName and an icon Drawable that may
 * be null. Equality covers all three fields.
 */
package com.example.beam.mobile.data;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public final class PlayerApp {
    public final String label;
    public final ComponentName component;
    // May be null.
    public final Drawable icon;

    public PlayerApp(String label, ComponentName component, Drawable icon) {
        // Only label is checked. component is not checked, but hashCode dereferences it, so it
        // must be non-null before hashing.
        Objects.requireNonNull(label, "label");
        this.label = label;
        this.component = component;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlayerApp)) return false;
        PlayerApp that = (PlayerApp) other;
        if (!Objects.equals(this.label, that.label)) return false;
        if (!Objects.equals(this.component, that.component)) return false;
        if (!Objects.equals(this.icon, that.icon)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.label.hashCode();
        result = (result * 31) + this.component.hashCode();
        // A null icon adds 0, so the hash then reduces to (label hash * 31 + component hash) * 31.
        return (result * 31) + (this.icon == null ? 0 : this.icon.hashCode());
    }

    @Override
    public final String toString() {
        return "PlayerApp(label=" + label + ", component=" + component + ", icon=" + icon + ")";
    }
}
