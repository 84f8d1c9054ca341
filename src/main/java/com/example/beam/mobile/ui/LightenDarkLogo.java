/*
 * Singleton logo transformation whose logic shown here is a near-black test on one packed ARGB
 * pixel.
 * A logo drawn mostly in near-black would vanish on the dark hero, so those pixels turn white,
 * their alpha kept.
 */
package com.example.beam.mobile.ui;

import android.graphics.Bitmap;

import coil.size.Size;
import coil.transform.Transformation;

import kotlin.coroutines.Continuation;

/**
 * Image transformation for logos, with a test for pixels that read as near-black.
 */
public final class LightenDarkLogo implements Transformation {
    public static final LightenDarkLogo INSTANCE = new LightenDarkLogo();

    private LightenDarkLogo() {}

    /**
     * Alpha is ignored. 0xFF303030 (max 48, spread 0) counts as near-black, and 0xFF400000 (max
     * 64, spread 64) does not.
     */
    public static boolean isNearBlack(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        // dark (brightest channel below 80) and close to grey (channel spread below 24)
        return max < 80 && (max - Math.min(r, Math.min(g, b))) < 24;
    }

    @Override
    public String getCacheKey() {
        return "LightenDarkLogo";
    }

    /**
     * Lightens the logo when at least half of its visible pixels (alpha above 128) are near-black;
     * any other logo is returned as it is.
     */
    @Override
    public Object transform(Bitmap input, Size size, Continuation<? super Bitmap> continuation) {
        int w = input.getWidth();
        int h = input.getHeight();
        int[] px = new int[w * h];
        input.getPixels(px, 0, w, 0, 0, w, h);
        int visible = 0;
        int dark = 0;
        for (int p : px) {
            if ((p >>> 24) > 128) {
                visible++;
                if (isNearBlack(p)) dark++;
            }
        }
        if (visible == 0 || dark * 2 < visible) return input;
        for (int i = 0; i < px.length; i++) {
            if (isNearBlack(px[i])) px[i] = (px[i] & 0xFF000000) | 0x00FFFFFF;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
