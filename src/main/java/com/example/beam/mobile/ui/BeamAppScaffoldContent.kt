/*
 * Lays the app shell out as a Scaffold around the nav host, then composes the cast picker and
 * remote sheet after it so they draw on top. The overlays are driven by state passed in: a
 * non-null castPick opens the picker, and a true remoteOpen opens the sheet, whose dismiss writes
 * false back. The picker's actions go to CastBridge.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.navigation.NavHostController

import com.example.beam.mobile.cast.CastDeviceItem
import com.example.beam.mobile.data.Download

// The app scaffold: themed background (plus the Kids bubble backdrop), bottom bar, snackbar host and
// navigation content, followed by the cast-picker and remote-control sheet overlays.
@Composable
internal fun BeamAppScaffoldContent(
    kidsLook: Boolean,
    remoteUi: RemoteUi?,
    remoteOpen: MutableState<Boolean>,
    topLevel: Boolean,
    tabs: List<Tab>,
    route: String?,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    start: String,
    kidsProfile: Boolean,
    castPick: State<Download?>,
    castDevices: State<List<CastDeviceItem>>,
    castHidden: State<Map<String, *>>,
) {
    // The scheme is read once and passed to the bottom bar as well, so the bar and the background
    // use the same colours.
    val scheme = MaterialTheme.colorScheme
    // The container is transparent so the background modifier, and the bubbles in Kids mode, show
    // through. Zero content insets mean the Scaffold adds no system-bar padding, so the inner
    // padding covers only the bars' own space.
    Scaffold(
        // Whole-app background, with the bubble backdrop drawn behind it in Kids mode.
        modifier = Modifier.fillMaxSize().background(scheme.background, RectangleShape).then(
            if (kidsLook) Modifier.kidsBubbles()
            else Modifier
        ),
        containerColor = Color.Transparent,
        contentColor = scheme.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            BeamAppChrome(
                remoteUi = remoteUi,
                topLevel = topLevel,
                remoteOpen = remoteOpen,
                colors = scheme,
                tabs = tabs,
                route = route,
                nav = nav,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        // The bars' padding goes in as State: tab screens pad by it, detail screens draw under the
        // status bar and keep room for the bottom bar only.
        BeamAppDestination(barPadding = rememberUpdatedState(inner), kidsProfile = kidsProfile, start = start, nav = nav)
    }
    // Cast-device picker for the pending download.
    castPick.value?.let { ask ->
        // Devices marked hidden are left out of the list.
        val shown = castDevices.value.filterNot { it.id in castHidden.value }
        // The devices are filtered by id against the keys of castHidden: with devices a, b and c
        // and hidden keys {b}, the picker lists a and c. Its title comes from the pending
        // download.
        CastPicker(
            title = ask.playerTitle,
            devices = shown,
            onHideDevice = { dev -> CastBridge.hide(dev) },
            onPickDevice = { devId -> CastBridge.castTo(devId) },
            onDismiss = { CastBridge.dismissPicker() },
        )
    }
    // The remote-control sheet, shown while it is open and a remote is available.
    if (remoteOpen.value) {
        // If remoteOpen is true while remoteUi is null, nothing is drawn but the flag stays set,
        // so the sheet appears as soon as a remote becomes available.
        remoteUi?.let { ui ->
            RemoteSheet(
                ui = ui,
                onDismiss = {
                    remoteOpen.value = false
                },
            )
        }
    }
}
