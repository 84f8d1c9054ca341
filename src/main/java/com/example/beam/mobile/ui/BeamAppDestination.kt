/*
 * Maps route strings to the app's screens inside one NavHost that starts at "home". Tab routes
 * wrap their screen in TabScreen with the shared bar padding, while detail routes read a key path
 * argument. Screens get lambdas that navigate to a route or pop the back stack, so every route
 * string passed must match a composable pattern declared below.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
    nav: NavHostController
) {

    NavHost(
        navController = nav,
        startDestination = "home"
    ) {

        composable("home") {
            TabScreen(barPadding) {
                HomeScreen(
                    kidsProfile,
                    { key -> nav.navigate("movie/$key") },
                    { key -> nav.navigate("show/$key") },
                    { nav.navigate("downloads") },
                    { nav.navigate("search") },
                    { nav.navigate("profile") }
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
                    { key -> nav.navigate("movie/$key") },
                    { nav.navigate("search") },
                    { nav.navigate("profile") }
                )
            }
        }

        composable("shows") {
            TabScreen(barPadding) {
                LibraryScreen(
                    LibraryKind.SHOWS,
                    kidsProfile,
                    { key -> nav.navigate("show/$key") },
                    { nav.navigate("search") },
                    { nav.navigate("profile") }
                )
            }
        }

        // Downloads links to the movies and shows tabs by route name, so those names must stay in
        // step with the routes above.
        composable("downloads") {
            TabScreen(barPadding) {
                DownloadsScreen(
                    kidsProfile,
                    { nav.navigate("movies") },
                    { nav.navigate("shows") },
                    { nav.navigate("search") }
                )
            }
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
