/*
 * Static lookup from numeric genre id to display name, plus a fixed set of ids kept when only
 * kid-friendly genres should show. name applies both checks in one call.
 */
package com.example.beam.mobile.ui;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/** Genre id → name catalog, plus the ids kept when only kid-friendly genres are wanted. */
public abstract class Genres {
    /**
     * Combined names such as Action & Adventure sit under their own ids, alongside the single
     * genres Action and Adventure.
     */
    public static final Map names = MapsKt.mapOf(
            new Pair(28, "Action"),
            new Pair(12, "Adventure"),
            new Pair(16, "Animation"),
            new Pair(35, "Comedy"),
            new Pair(80, "Crime"),
            new Pair(99, "Documentary"),
            new Pair(18, "Drama"),
            new Pair(10751, "Family"),
            new Pair(14, "Fantasy"),
            new Pair(36, "History"),
            new Pair(27, "Horror"),
            new Pair(10402, "Music"),
            new Pair(9648, "Mystery"),
            new Pair(10749, "Romance"),
            new Pair(878, "Sci-Fi"),
            new Pair(10770, "TV Movie"),
            new Pair(53, "Thriller"),
            new Pair(10752, "War"),
            new Pair(37, "Western"),
            new Pair(10759, "Action & Adventure"),
            new Pair(10762, "Kids"),
            new Pair(10763, "News"),
            new Pair(10764, "Reality"),
            new Pair(10765, "Sci-Fi & Fantasy"),
            new Pair(10766, "Soap"),
            new Pair(10767, "Talk"),
            new Pair(10768, "War & Politics")
    );

    /**
     * Crime, Horror, Romance, Thriller, War, Western, TV Movie, News, Reality, Soap, Talk and War
     * & Politics are absent, so kidsOnly hides them.
     */
    public static final Set kidsFriendly = SetsKt.setOf(
            28, 12, 16, 35, 99, 18, 10751, 14, 36, 10402, 9648, 878, 10759, 10762, 10765
    );

    /**
     * Returns null for an unknown id, and also for a known id outside kidsFriendly when kidsOnly
     * is true. For example, name(27, true) is null, name(27, false) is Horror and name(1, false)
     * is null.
     */
    public static String name(int id, boolean kidsOnly) {
        String s = (String) names.get(id);
        if (s == null || (kidsOnly && !kidsFriendly.contains(id))) {
            return null;
        }
        return s;
    }
}
