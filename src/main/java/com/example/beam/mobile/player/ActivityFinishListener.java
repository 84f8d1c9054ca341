/*
 * A dialog cancel listener that finishes the activity it was built with.
 */
package com.example.beam.mobile.player;

import android.content.DialogInterface;

import androidx.activity.ComponentActivity;

public final class ActivityFinishListener implements DialogInterface.OnCancelListener {
    public final ComponentActivity activity;

    public ActivityFinishListener(ComponentActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
