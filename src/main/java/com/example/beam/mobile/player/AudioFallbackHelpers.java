/*
 * Supports audio playback fallback with two helpers. One builds a channel-mixing matrix that
 * DownmixAudioProcessor applies to 16-bit samples. The other asks the FFmpeg extension, through
 * reflection, whether it can decode a MIME type. The matrix is row-major, with one row per input
 * channel and one column per output channel, so coefficient (in, out) sits at in * outChannels +
 * out. FFmpeg answers are cached per MIME type in a process-wide concurrent map, so each type is
 * normally probed once and later calls from any thread read the stored result.
 */
package com.example.beam.mobile.player;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AudioFallbackHelpers {
    /** Memoized "can the linked FFmpeg decode this mimetype" probe. */
    public static final ConcurrentHashMap ffmpegSupport = new ConcurrentHashMap();

    /**
     * Builds an inChannels x outChannels mixing matrix for downmixing to 6 or 2 channels,
     * with each output column scaled down so its power stays at most 1. Returns null for
     * unsupported channel counts.
     */
    public static float[] downmixMatrix(int inChannels, int outChannels) {
        int[] layout;
        float[] matrix;
        // Each layout entry is the mixing role of the input channel at that index; channel counts
        // outside 3 to 8 get no layout. The 8-channel layout skips role 6 and uses roles 7 and 8
        // instead.
        switch (inChannels) {
            case 3:
                layout = new int[]{0, 1, 2};
                break;
            case 4:
                layout = new int[]{0, 1, 4, 5};
                break;
            case 5:
                layout = new int[]{0, 1, 2, 4, 5};
                break;
            case 6:
                layout = new int[]{0, 1, 2, 3, 4, 5};
                break;
            case 7:
                layout = new int[]{0, 1, 2, 3, 4, 5, 6};
                break;
            case 8:
                layout = new int[]{0, 1, 2, 3, 4, 5, 7, 8};
                break;
            default:
                layout = null;
                break;
        }
        // Only 6 or 2 outputs are built; DownmixAudioProcessor treats a null result as "can't
        // downmix".
        if (layout != null && (outChannels == 6 || outChannels == 2)) {
            matrix = new float[inChannels * outChannels];
            int length = layout.length;
            for (int channel = 0; channel < length; channel++) {
                int role = layout[channel];
                // Start of this input channel's row; each role writes only into its own row, so a
                // role with no case, such as role 3 in stereo, leaves the row zero and that
                // channel is dropped.
                int row = channel * outChannels;
                if (outChannels == 6) {
                    switch (role) {
                        case 0:
                            matrix[row] = 1.0f;
                            break;
                        case 1:
                            matrix[row + 1] = 1.0f;
                            break;
                        case 2:
                            matrix[row + 2] = 1.0f;
                            break;
                        case 3:
                            matrix[row + 3] = 1.0f;
                            break;
                        case 4:
                        case 7:
                            matrix[row + 4] = 1.0f;
                            break;
                        case 5:
                        case 8:
                            matrix[row + 5] = 1.0f;
                            break;
                        // Role 6 is split across outputs 4 and 5 at 1/√2 each, so its total power
                        // (0.5 + 0.5) stays 1.
                        case 6:
                            matrix[row + 4] = 0.70710677f;
                            matrix[row + 5] = 0.70710677f;
                            break;
                    }
                } else {
                    switch (role) {
                        case 0:
                            matrix[row] = 1.0f;
                            break;
                        case 1:
                            matrix[row + 1] = 1.0f;
                            break;
                        case 2:
                            matrix[row] = 0.70710677f;
                            matrix[row + 1] = 0.70710677f;
                            break;
                        case 4:
                        case 7:
                            matrix[row] = 0.70710677f;
                            break;
                        case 5:
                        case 8:
                            matrix[row + 1] = 0.70710677f;
                            break;
                        case 6:
                            matrix[row] = 0.5f;
                            matrix[row + 1] = 0.5f;
                            break;
                    }
                }
            }
            // Example for 6 in and 2 out: column 0 gets 1 (role 0), 0.7071 (role 2) and 0.7071
            // (role 4). The sum of squares is 2 and the scale is 0.7071, giving 0.7071, 0.5 and
            // 0.5. Columns whose sum is at most 1 are left untouched.
            for (int out = 0; out < outChannels; out++) {
                float sum = 0.0f;
                for (int in = 0; in < inChannels; in++) {
                    float coefficient = matrix[(in * outChannels) + out];
                    sum += coefficient * coefficient;
                }
                if (sum > 1.0f) {
                    float scale = 1.0f / ((float) Math.sqrt(sum));
                    for (int in = 0; in < inChannels; in++) {
                        int index = (in * outChannels) + out;
                        matrix[index] = matrix[index] * scale;
                    }
                }
            }
        } else {
            matrix = null;
        }
        return matrix;
    }

    /**
     * mimeType must be non-null because ConcurrentHashMap rejects null keys.
     */
    public static boolean ffmpegDecodes(String mimeType) {
        Object result;
        boolean decodes = false;
        Object cached = ffmpegSupport.get(mimeType);
        if (cached == null) {
            try {
                // Probed reflectively so a missing FFmpeg extension counts as "unsupported".
                Object available = FfmpegLibrary.class.getMethod("isAvailable").invoke(null);
                if (Objects.equals(available, Boolean.TRUE)) {
                    if (Objects.equals(FfmpegLibrary.class.getMethod("supportsFormat", String.class).invoke(null, mimeType), Boolean.TRUE)) {
                        decodes = true;
                    }
                }
                result = Boolean.valueOf(decodes);
            } catch (Throwable th) {
                // Any failure, whether the class is absent at runtime, a method is missing or the call
                // throws, collapses to false, and that false is cached like a real answer.
                result = Boolean.FALSE;
            }
            cached = result;
            // putIfAbsent keeps the first stored answer when threads race, so every caller sees
            // the same value for a type.
            Object previous = ffmpegSupport.putIfAbsent(mimeType, cached);
            if (previous != null) {
                cached = previous;
            }
        }
        return ((Boolean) cached).booleanValue();
    }
}
