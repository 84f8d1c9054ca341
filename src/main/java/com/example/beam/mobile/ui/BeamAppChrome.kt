/*
 * Draws the bottom chrome in one column, so the remote bar always sits above the tab bar. The
 * remote bar appears only while remoteUi is non-null, and the tab bar only on top-level screens.
 * State stays with the caller: a tap on the bar writes to remoteOpen, and tab clicks go to
 * nav.goTab.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** The remote bar (while a remote UI is attached) stacked above the tab navigation bar. */
@Composable
internal fun BeamAppChrome(
    colors: ColorScheme,
    remoteUi: RemoteUi?,
    remoteOpen: MutableState<Boolean>,
    topLevel: Boolean,
    route: String?,
    tabs: List<Tab>,
    nav: NavHostController,
) {
    Column {
        if (remoteUi != null) {
            RemoteBar(remoteUi, !topLevel) {
                // Opening only writes true into the shared remoteOpen state, and the kick has the
                // status polled at once, at the open sheet's pace. This composable
                // keeps drawing the bar for as long as remoteUi is non-null.
                remoteOpen.value = true
                kickRemote()
            }
        }
        // The tab bar only shows on top-level destinations.
        if (topLevel) {
            NavigationBar(containerColor = colors.surfaceContainerLow) {
                tabs.forEach { t ->
                    val selected = route?.startsWith(t.route) == true
                    // A tab counts as selected when the current route starts with its route, so
                    // "settings/about" still highlights a "settings" tab. A null route selects no
                    // tab.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { nav.goTab(t.route) },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        }
    }
}

/** Goes to a tab: pops back to home, saving the tabs' state, and restores the target's. */
fun NavHostController.goTab(route: String) {
    navigate(route) { BeamAppFunctions.goTabOptions.invoke(this) }
}
