/*
 * Maps an integer kind to one fixed destination and passes it to onOpen. Kind 0 opens the
 * connection page, and any kind above 6 falls through to the about page.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.Profile

class MainPageOpen(
    private val kind: Int,
    private val onOpen: (Any) -> Unit
) {
    operator fun invoke() {
        when (kind) {
            0 -> onOpen(SettingsPage.CONNECTION)
            1 -> onOpen(SettingsPage.MAIN)
            2 -> onOpen(Profile.ADULT)
            3 -> onOpen(Profile.KIDS)
            4 -> onOpen(SettingsPage.HOME)
            5 -> onOpen(SettingsPage.PLAYER)
            6 -> onOpen(SettingsPage.CASTING)
            else -> onOpen(SettingsPage.ABOUT)
        }
    }
}
