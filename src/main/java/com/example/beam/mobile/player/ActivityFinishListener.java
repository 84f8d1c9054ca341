/*
 * A dialog cancel listener that finishes the activity it was built with; classId 0 marks an
 * ExternalPlayActivity and any other value a PlayerActivity.
 */
package com.example.beam.mobile.player;

import android.content.DialogInterface;

import androidx.activity.ComponentActivity;

import java.util.Objects;

public final class ActivityFinishListener implements DialogInterface.OnCancelListener {
    public final ComponentActivity activity;
    public final int classId;

    public ActivityFinishListener(ComponentActivity componentActivity, int i) {
        this.classId = i;
        this.activity = componentActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        ComponentActivity componentActivity = this.activity;
        // Each branch first casts to its expected type, so a mismatched classId and activity
        // throws ClassCastException before finishing.
        switch (this.classId) {
            case 0:
                Objects.requireNonNull((ExternalPlayActivity) componentActivity, "this$0");
                componentActivity.finish();
                return;
            default:
                Objects.requireNonNull((PlayerActivity) componentActivity, "this$0");
                componentActivity.finish();
                return;
        }
    }
}
