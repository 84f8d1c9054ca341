/*
 * Immutable holder that hands the remote's display state and its action handler to the UI as one
 * object, with no behavior beyond the constructor.
 */
package com.example.beam.mobile.ui;

import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.jvm.functions.Function2;

import java.util.Objects;

/** Bundle of state and handlers for the remote UI. */
public final class RemoteUi {
    public final String title;
    public final String status;
    /**
     * This is boxed and not checked in the constructor, so null is possible as a third state
     * besides true and false.
     */
    public final Boolean playing;
    public final long posMs;
    public final long durMs;
    public final boolean skip;
    public final ImageVector icon;
    public final Function2 onAction;

    public RemoteUi(String title, String status, Boolean playing, long posMs, long durMs, boolean skip,
            ImageVector icon, Function2 onAction) {
        // Only title, status and icon are checked, and before any field is assigned; playing and
        // onAction go through unchecked.
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(icon, "icon");
        this.title = title;
        this.status = status;
        this.playing = playing;
        this.posMs = posMs;
        this.durMs = durMs;
        this.skip = skip;
        this.icon = icon;
        this.onAction = onAction;
    }
}
