/*
 * Maps an hour of the day to one of four periods, each carrying a full greeting and a shorter noun
 * for running text. Callers use the shared static Companion instance, whose of method picks the
 * period by half-open hour ranges.
 */
package com.example.beam.mobile.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Time-of-day greeting helper. Pure presentation logic.
 */
public enum PartOfDay {
    Morning("Good morning", "morning"),
    Afternoon("Good afternoon", "afternoon"),
    Evening("Good evening", "evening"),
    Night("Late night", "late night");

    private final String greeting;
    private final String noun;

    PartOfDay(String greeting, String noun) {
        this.greeting = greeting;
        this.noun = noun;
    }

    public final String getGreeting() {
        return greeting;
    }

    public final String getNoun() {
        return noun;
    }

    public static final class Companion {
        /**
         * Ranges are 5–11, 12–16 and 17–21. Every other value falls to Night, including 22–4 and
         * hours outside 0–23 such as -1 or 30, so of(16) is Afternoon and of(22) is Night.
         */
        public static PartOfDay of(int hour) {
            PartOfDay partOfDay;
            if (5 <= hour && hour < 12) {
                partOfDay = Morning;
            } else if (12 <= hour && hour < 17) {
                partOfDay = Afternoon;
            } else if (17 <= hour && hour < 22) {
                partOfDay = Evening;
            } else {
                partOfDay = Night;
            }
            return partOfDay;
        }
    }

    @SuppressWarnings("unchecked")
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }

    public static final Companion Companion = new Companion();
}
