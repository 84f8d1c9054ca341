/*
 * Builds a dismiss callback. Views 0 through 3 close the device menu, and any other view sends
 * settings back to the main page. onHideMenu then runs in every case.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState

// 0: device row menu, 1..3: episode row menus, anything else: back to the main settings page.
private fun deviceMenuDismiss(
    view: Int,
    settingsPage: MutableState<SettingsPage>,
    deviceMenuShown: MutableState<Boolean>,
    onHideMenu: () -> Unit,
): () -> Unit = {
    when (view) {
        0 -> deviceMenuShown.value = false
        1, 2, 3 -> deviceMenuShown.value = false
        else -> settingsPage.value = SettingsPage.MAIN
    }
    onHideMenu()
}
