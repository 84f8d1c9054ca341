/*
 * Turns a chosen display mode plus a pinch zoom into the video surface's scale. setMode stores the
 * mode, resets zoom, sets the content frame's aspect ratio and calls applyScale, which also reruns
 * after every layout. Each touch goes to the scale detector first, and a pinch keeps later events
 * away from the children. The listener and dispatchTouchEvent share the zoom and pinching fields.
 */
package com.example.beam.mobile.player;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.example.beam.mobile.R;

import kotlin.jvm.functions.Function1;

import java.util.Objects;

/** Applies a display mode by setting the content frame to the mode's aspect (0 → the video's
 *  natural aspect), then scaling the surface for fill/stretch. Pinch zooms from there. */
public final class ScalingPlayerView extends PlayerView {

    /**
     * FIT, FILL and STRETCH carry aspect 0, so setMode gives the frame the video's own aspect and
     * applyScale does the rest.
     */
    public enum Mode {
        FIT("Fit", "Fit · whole picture", 0f),
        FILL("Fill", "Fill · crops edges", 0f),
        STRETCH("Stretch", "Stretch · fills screen", 0f),
        WIDE("16:9", "16:9", 16f / 9f),
        STANDARD("4:3", "4:3", 4f / 3f),
        CINEMA("21:9", "21:9", 64f / 27f)
        ;

        private final String label;
        private final String hint;
        private final float aspect; // 0 = keep the video's native aspect
        Mode(String label, String hint, float aspect) { this.label = label; this.hint = hint; this.aspect = aspect; }
        public final String getLabel() { return label; }
        public final String getHint() { return hint; }
        public final float getAspect() { return aspect; }
    }

    /**
     * Can be null when the inflated layout has no view with this id, which is why setMode checks
     * it first.
     */
    public final AspectRatioFrameLayout contentFrame;

    public Function1<Float, kotlin.Unit> onZoom;

    public ScalingPlayerView(Context context) {
        super(context);
        Objects.requireNonNull(context, "context");

        contentFrame = findViewById(R.id.exo_content_frame);

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Marks the pinch as started; dispatchTouchEvent reads this flag right after feeding
            // the detector.
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) { Objects.requireNonNull(detector, "detector"); pinching = true; return true; }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                Objects.requireNonNull(detector, "detector");
                // Clamps the running zoom to 1..4: at zoom 3.5 a factor of 1.2 gives 4.2, which is
                // stored as 4.
                float next = Math.max(1f, Math.min(4f, getZoom() * detector.getScaleFactor()));
                // Skips the rescale and the callback when clamping leaves zoom unchanged, e.g.
                // pinching out further at 4.
                if (next != getZoom()) {
                    zoom = next;
                    applyScale();
                    Function1<Float, kotlin.Unit> on = getOnZoom();
                    if (on != null) on.invoke(next);
                }
                return true;
            }
        };
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        // With quick scale off (double-tap then drag), only two-finger pinches change zoom.
        scaleDetector.setQuickScaleEnabled(false);

        setClipChildren(false);
    }

    public Mode mode = Mode.FIT;
    public float zoom = 1f;
    public float videoAspect;
    public boolean pinching;

    // ---- pinch to zoom ----

    public final ScaleGestureDetector scaleDetector;

    /**
     * The base scale is view size over surface size, so a 2400×1080 view over a 1920×1080 surface
     * gives 1.25×1.0. FILL uses the larger value on both axes (1.25×1.25, cropping), and STRETCH
     * keeps them apart (1.25×1.0, distorting). The other modes use 1×1 and leave the shape to the
     * content frame's aspect, and zoom multiplies every case.
     */
    public final void applyScale() {
        View v = getVideoSurfaceView();
        if (v == null) return;
        int width = v.getWidth();
        int height = v.getHeight();
        // Returns while sizes are still 0 before the first layout, which would otherwise divide by
        // zero; onLayout calls again once sizes exist.
        if (width == 0 || height == 0) return;
        int pw = getWidth();
        int ph = getHeight();
        if (pw == 0 || ph == 0) return;
        float sx = (float) pw / (float) width;
        float sy = (float) ph / (float) height;
        switch (mode) {
            case FILL:
                sx = Math.max(sx, sy);
                sy = sx;
                break;
            case STRETCH:
                break;
            default:
                sx = 1f;
                sy = 1f;
                break;
        }
        v.setScaleX(sx * zoom);
        v.setScaleY(sy * zoom);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scale comes from the current measured sizes, so it must be recomputed whenever
        // layout changes them.
        applyScale();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        Objects.requireNonNull(ev, "ev");
        boolean wasPinching = pinching;
        scaleDetector.onTouchEvent(ev);
        if (pinching) {
            if (!wasPinching) {
                // On the first pinch event the children get a copy with ACTION_CANCEL, so any
                // touch they were tracking ends. The copy is recycled after dispatch.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            int action = ev.getActionMasked();
            // ACTION_UP or ACTION_CANCEL ends the pinch, and that last event is still consumed
            // here.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pinching = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final Mode getMode() { return mode; }
    public final Function1<Float, kotlin.Unit> getOnZoom() { return onZoom; }
    public final float getZoom() { return zoom; }

    public final void setMode(Mode value) {
        Objects.requireNonNull(value, "value");
        mode = value;
        // A mode change drops any pinch zoom back to 1 without calling onZoom.
        zoom = 1.0f;
        AspectRatioFrameLayout frame = contentFrame;
        if (frame != null) {
            // A fixed-ratio mode uses its own aspect only when videoAspect is known: WIDE with
            // videoAspect 1.5 gives 16/9, but with videoAspect 0 the frame gets 0. FIT, FILL and
            // STRETCH always get videoAspect.
            frame.setAspectRatio((value.getAspect() > 0f && videoAspect > 0f) ? mode.getAspect() : videoAspect);
        }
        applyScale();
    }

    public final void setOnZoom(Function1<Float, kotlin.Unit> function1) {
        onZoom = function1;
    }
}
