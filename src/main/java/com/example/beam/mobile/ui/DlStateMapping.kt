/*
 * Builds a lookup table indexed by DlState ordinal, giving 1 for RUNNING through 5 for DONE, so a
 * switch can branch on small fixed numbers.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.DlState

// Maps each DlState ordinal to its branch index (1-based) in the downloads screen's state switches.
object DlStateMapping {
    /**
     * Any DlState not assigned below keeps the IntArray default of 0.
     */
    val EnumSwitchMapping0: IntArray = IntArray(DlState.values().size).also { map ->
        map[DlState.RUNNING.ordinal] = 1
        map[DlState.QUEUED.ordinal] = 2
        map[DlState.PAUSED.ordinal] = 3
        map[DlState.FAILED.ordinal] = 4
        map[DlState.DONE.ordinal] = 5
    }
}
