/*
 * Maps route strings to the app's screens inside one NavHost that starts at "home". Tab routes
 * wrap their screen in TabScreen with the shared bar padding, while detail routes read a key path
 * argument. Screens get lambdas that navigate to a route or pop the back stack, so every route
 * string passed must match a composable pattern declared below.
 *
 * In kids mode the start is "chooser" instead. Every route is registered here.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

/**
 * barPadding is passed as State so each destination reads its current value itself during its own
 * composition.
 */
@Composable
fun BeamAppDestination(
    barPadding: State<PaddingValues>,
    kidsProfile: Boolean,
    start: String,
    nav: NavHostController
) {

    NavHost(
        navController = nav,
        startDestination = start,
        // No animation between tabs, a short fade otherwise.
        enterTransition = { BeamAppFunctions.enterTransition(this) as EnterTransition },
        exitTransition = { BeamAppFunctions.exitTransition(this) as ExitTransition },
    ) {

        composable("home") {
            TabScreen(barPadding) {
                HomeScreen(
                    kidsProfile,
                    onMovie = BeamAppNavAction(nav, 1),
                    onShow = BeamAppNavAction(nav, 2),
                    onMovies = { nav.goTab("movies") },
                    onSettings = { nav.goTab("settings") },
                    onDownloads = { nav.goTab("downloads") },
                )
            }
        }

        // Movies and shows reuse LibraryScreen, differing only in LibraryKind and which detail
        // route a chosen key opens.
        composable("movies") {
            TabScreen(barPadding) {
                LibraryScreen(
                    LibraryKind.MOVIES,
                    kidsProfile,
                    onOpen = BeamAppNavAction(nav, 3),
                    onSettings = { nav.goTab("settings") },
                    onDownloads = { nav.goTab("downloads") },
                )
            }
        }

        composable("shows") {
            TabScreen(barPadding) {
                LibraryScreen(
                    LibraryKind.SHOWS,
                    kidsProfile,
                    onOpen = BeamAppNavAction(nav, 4),
                    onSettings = { nav.goTab("settings") },
                    onDownloads = { nav.goTab("downloads") },
                )
            }
        }

        // Downloads links to the movies and shows tabs by route name, so those names must stay in
        // step with the routes above.
        composable("downloads") {
            TabScreen(barPadding) {
                // The empty state opens Movies, TV Shows and the connection settings.
                DownloadsScreen(
                    kidsProfile,
                    { nav.goTab("movies") },
                    { nav.goTab("shows") },
                    { nav.goTab("settings") }
                )
            }
        }

        composable("settings") {
            TabScreen(barPadding) {
                // Back pops, and BeamAppNavAction 7 is the Kids Mode switch.
                SettingsScreen({ nav.popBackStack() }, remember(nav) { BeamAppNavAction(nav, 7) })
            }
        }

        // The profile picker (kids mode's start).
        composable("chooser") {
            ChooserRoute(nav)
        }

        // Detail screens sit outside the tab layout and only keep room for the bottom bar.
        composable("movie/{key}") { e ->
            val key = e.arguments?.getString("key") ?: ""
            // A missing key falls back to an empty string, so the screen always gets a String;
            // "movie/42" yields "42".
            MovieDetailScreen(
                key,
                kidsProfile,
                { nav.popBackStack() },
                barPadding.value.calculateBottomPadding()
            )
        }

        composable("show/{key}") { e ->
            val key = e.arguments?.getString("key") ?: ""
            ShowDetailScreen(
                key,
                kidsProfile,
                { nav.popBackStack() },
                barPadding.value.calculateBottomPadding()
            )
        }
    }
}
