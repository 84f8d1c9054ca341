/*
 * Singleton logo transformation whose logic shown here is a near-black test on one packed ARGB
 * pixel.
 */
package com.example.beam.mobile.ui;

import coil.transform.Transformation;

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
}
