/*
 * Builds the app's root screen: it picks adult or kids tabs from the stored profile, shows a
 * bottom tab bar, and turns either a cast session or TV playback into one remote-control model.
 * Profile, connection, TV playback and cast state come from the shared BeamStore and CastManager
 * flows and are read as Compose state. Lifecycle observers start and stop cast discovery and TV
 * watching with the screen. Navigation requests and snackbar messages from BeamStore are collected
 * for as long as the composition lives.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.cast.CastPhase
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.Profile

/**
 * Holds all five routes whatever the profile, so betweenTabs also counts settings as a tab.
 */
val TabRoutes = setOf("home", "movies", "shows", "downloads", "settings")

val adultTabs = listOf(
    Tab("home", "Home", Icons.Filled.Home),
    Tab("movies", "Movies", BeamIcons.Movie),
    Tab("shows", "TV Shows", BeamIcons.Tv),
    Tab("downloads", "Downloads", BeamIcons.Download),
    Tab("settings", "Settings", Icons.Filled.Settings),
)

// The kids profile gets every tab except settings.
val kidsTabs = adultTabs.filter { it.route != "settings" }

@Composable
fun BeamApp() {
    val navController = rememberNavController()
    // Starts as null, so currentRoute is null until the controller emits its first back stack
    // entry.
    val navBackStackEntry by navController.currentBackStackEntryFlow.collectAsState(null)
    val currentRoute = navBackStackEntry?.destination?.route
    // Survives recreation, unlike BeamStore's live value, so the profile can be pushed back into
    // the store below.
    val savedProfile = rememberSaveable { mutableStateOf(BeamStore.profile.value) }
    // Runs once when this composable enters the composition, and only writes to the store when
    // kids mode is enabled.
    remember {
        // Restore the profile that was active before the state was saved.
        if (BeamStore.kidsEnabled.value) {
            BeamStore.setProfile(savedProfile.value)
        }
    }
    val kidsEnabled by BeamStore.kidsEnabled.collectAsState()
    val profile by BeamStore.profile.collectAsState()
    // Copies every profile change into the saved state, so the next restore gets the latest
    // choice.
    LaunchedEffect(profile) {
        savedProfile.value = profile
    }
    val isKids = kidsEnabled && profile == Profile.KIDS
    val tabs = if (isKids) kidsTabs else adultTabs
    // The bar shows only on a route in the current tab list, so in the kids profile the settings
    // route has no bar.
    val showTabs = tabs.any { it.route == currentRoute }
    val snackbarHost = remember { SnackbarHostState() }
    LaunchedEffect(Unit) {
        BeamStore.messages.collect { snackbarHost.showSnackbar(it) }
    }
    val owner = LocalLifecycleOwner.current
    // Discovery follows start and stop, and the observer is removed when the owner changes or this
    // composable leaves.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> CastManager.startDiscovery()
                Lifecycle.Event.ON_STOP -> CastManager.stopDiscovery()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Refreshes the library on each start.
    BeamAppRefreshOnStart()
    // Keeps BeamStore.appResumed in step with the resumed state.
    LaunchedEffect(owner) {
        watchLifecycle(owner)
    }
    // Retries every 30 s while the TV is offline.
    LaunchedEffect(Unit) {
        runBeamAppConnectionWatch()
    }
    val conn by BeamStore.conn.collectAsState()
    val tvPlaying by BeamStore.tvPlaying.collectAsState()
    val tvStarting by BeamStore.tvStarting.collectAsState()
    // The remote is hidden in the kids profile, while no route is known yet, and on the chooser.
    val showRemote = !isKids && currentRoute != null && currentRoute != "chooser"
    // TV control needs the Online connection and either a now-playing entry or a pending start.
    val tvActive = showRemote && conn is Conn.Online && (tvPlaying != null || tvStarting != null)
    val castNow by CastManager.now.collectAsState()
    // A cast session wins over TV playback when both are present.
    val remote: RemoteUi? = if (showRemote) {
        val now = castNow
        if (now != null) {
            val phaseLabel = when (now.phase) {
                CastPhase.PREPARING -> "Starting…"
                CastPhase.BUFFERING -> "Buffering"
                CastPhase.PLAYING -> "Playing"
                CastPhase.PAUSED -> "Paused"
            }
            // PREPARING gives null (no play state yet), PAUSED gives false, and PLAYING gives
            // true.
            val playing = if (now.phase == CastPhase.PREPARING) null else now.phase == CastPhase.PLAYING
            RemoteUi(
                now.title,
                now.device + " · " + phaseLabel,
                playing,
                now.posMs,
                now.durMs,
                false,
                BeamIcons.Cast,
                TvRemoteItem.castAction::invoke,
            )
        } else if (tvActive) {
            val np = tvPlaying
            val starting = tvStarting
            // With no now-playing entry yet, the subtitle only says that playback is starting.
            val subtitle = if (np == null) {
                "Starting on the TV…"
            } else {
                val stateLabel = when (np.state) {
                    "paused" -> "Paused"
                    "playing" -> "Playing"
                    "buffering" -> "Buffering"
                    "ended" -> "Ended"
                    else -> ""
                }
                val sourceLabel = when (np.source) {
                    "local" -> "Local drive"
                    "mega" -> "Mega"
                    "box" -> "Seedbox"
                    else -> np.source
                }
                // Empty labels are dropped, for example state "paused" and source "box" give "On
                // the TV · Paused · Seedbox", while an unknown state gives "On the TV · Seedbox".
                listOf("On the TV", stateLabel, sourceLabel)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
            }
            // The title falls back to the pending start value, then to an empty string.
            val title = np?.title ?: starting ?: ""
            val playing = if (np != null) np.state == "playing" else null
            RemoteUi(
                title,
                subtitle,
                playing,
                np?.posMs ?: 0L,
                np?.durMs ?: 0L,
                true,
                BeamIcons.Tv,
                TvRemoteItem.remoteAction::invoke,
            )
        } else {
            null
        }
    } else {
        null
    }
    val hasRemote = remote != null
    // Saved across recreation so an open remote stays open.
    val remoteExpanded = rememberSaveable { mutableStateOf(false) }
    val picking = CastManager.picking.collectAsState()
    val devices = CastManager.devices.collectAsState()
    val hidden = CastManager.hidden.collectAsState()
    // Collapses the remote when it disappears, so it does not come back already expanded.
    LaunchedEffect(hasRemote) {
        if (!hasRemote) {
            remoteExpanded.value = false
        }
    }
    // rememberUpdatedState lets the long-running collector below read the latest values without
    // being restarted.
    val showRemoteState = rememberUpdatedState(showRemote)
    val remoteExpandedState = rememberUpdatedState(remoteExpanded.value)
    // The TV's status, polled while resumed (pollRemoteStatus cancels on pause and starts again on
    // each resume), only where the remote may show, and every second while it is open.
    LaunchedEffect(owner) {
        pollRemoteStatus(owner, showRemoteState, remoteExpandedState)
    }
    LaunchedEffect(owner) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // snapshotFlow emits only when the combined value changes, so setRemoteOpen gets true
            // only while the remote is allowed and expanded.
            snapshotFlow { showRemoteState.value && remoteExpandedState.value }
                .collect { CastManager.setRemoteOpen(it) }
        }
    }
    // Runs refresh again whenever any of the three keys changes.
    LaunchedEffect(showRemote, hasRemote, remoteExpanded.value) {
        CastManager.refresh()
    }
    // Chosen once, so the start destination does not change when kids mode is toggled later.
    val startRoute = remember { if (BeamStore.kidsEnabled.value) "chooser" else "home" }
    LaunchedEffect(Unit) {
        // With no TV set up yet, the app opens on Settings (the kids' chooser stays), once the
        // graph is set.
        navController.currentBackStackEntryFlow.first()
        if (startRoute == "home" && BeamStore.base.isEmpty()) navController.goTab("settings")
    }
    LaunchedEffect(Unit) {
        // Store-driven navigation runs for the whole composition, independent of lifecycle state.
        BeamStore.navigation.collect { navController.navigate(it) }
    }
    // The chooser keeps the regular theme even in the kids profile.
    val kidsTheme = isKids && currentRoute != "chooser"
    BeamTheme(kidsTheme) {
        BeamAppScaffoldContent(
            kidsLook = kidsTheme,
            remoteUi = remote,
            remoteOpen = remoteExpanded,
            topLevel = showTabs,
            tabs = tabs,
            route = currentRoute,
            nav = navController,
            snackbar = snackbarHost,
            start = startRoute,
            kidsProfile = isKids,
            castPick = picking,
            castDevices = devices,
            castHidden = hidden,
        )
    }
}

/**
 * Reads the padding from a State inside its own scope, so a change in padding recomposes only this
 * box.
 */
@Composable
internal fun TabScreen(
    padding: State<PaddingValues>,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize().padding(padding.value)) {
        content()
    }
}

// True when the navigation goes from one tab to another.
internal fun betweenTabs(scope: AnimatedContentTransitionScope<*>): Boolean =
    (scope.initialState as NavBackStackEntry).destination.route in TabRoutes &&
        (scope.targetState as NavBackStackEntry).destination.route in TabRoutes
