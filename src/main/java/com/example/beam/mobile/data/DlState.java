/*
 * Enum of five states in declaration order: QUEUED, RUNNING, PAUSED, FAILED, DONE.
 */
package com.example.beam.mobile.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DlState {
    QUEUED,
    RUNNING,
    PAUSED,
    FAILED,
    DONE;

    /**
     * Built once from values(), so getEntries returns the same object on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
