/*
 * Value type for a top-level tab, identified by route, label and icon. Equality, hashing and the
 * text form are all derived from those three fields.
 */
package com.example.beam.mobile.ui;

import androidx.compose.ui.graphics.vector.ImageVector;

import java.util.Objects;

/** Top-level tab model. */
public final class Tab {
    public final String route;
    public final String label;
    public final ImageVector icon;

    public Tab(String route, String label, ImageVector icon) {
        Objects.requireNonNull(icon, "icon");
        this.route = route;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Tab)) return false;
        Tab tab = (Tab) other;
        if (!Objects.equals(route, tab.route)) return false;
        if (!Objects.equals(label, tab.label)) return false;
        if (!Objects.equals(icon, tab.icon)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The route's hash is multiplied by 31, and label is folded in next with 31. The icon's
        // hash is added last without a further multiply.
        int hash = route.hashCode() * 31;
        hash = (hash + label.hashCode()) * 31;
        return (icon.hashCode() + hash);
    }

    @Override
    public String toString() {
        // Produces text such as Tab(route=home, label=Home, icon=...), with the icon in its own
        // toString form.
        return "Tab(route=" + route + ", label=" + label + ", icon=" + icon + ')';
    }
}
