/*
 * Provides the app's navigation handlers from one callback class, switching on classId each time
 * it is invoked. Each branch casts p1 to the type it expects, so a wrong argument throws
 * ClassCastException. The kids-mode branch reuses this class as the NavOptionsBuilder lambda for
 * navigate, which is why ids 5 and 6 receive the builder as p1.
 */
package com.example.beam.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Profile

/**
 * Navigation callbacks of the app shell, chosen by [classId]:
 * 0 a profile was picked, 1 and 3 open a movie, 2 and 4 open a show,
 * 5 and 6 are navigate options popping up to the graph, anything else toggles kids mode.
 */
internal class BeamAppNavAction(
    private val nav: NavHostController,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val picked = p1 as Profile
                BeamStore.profile.value = picked
                // Drop the saved back stacks of the adult tabs before going home.
                for (route in adultTabs.map { it.route }) {
                    // Clearing each adult tab's saved back stack means those tabs open fresh,
                    // without restoring earlier screens, once the new profile is set.
                    nav.clearBackStack(route)
                }
                nav.navigate("home") {
                    // Because chooser is popped inclusively, Back from home cannot return to the
                    // picker.
                    popUpTo("chooser") { inclusive = true }
                }
            }

            // Uri.encode escapes the id so that characters such as '/' cannot split the route; for
            // example, "a/b" becomes "a%2Fb".
            1, 3 -> nav.navigate("movie/" + Uri.encode(p1 as String))

            2, 4 -> nav.navigate("show/" + Uri.encode(p1 as String))

            5 -> (p1 as NavOptionsBuilder).popUpTo(nav.graph.id) { inclusive = true }

            6 -> (p1 as NavOptionsBuilder).popUpTo(nav.graph.id) { saveState = true }

            else -> {
                // Kids mode on/off: persisted, then back to the adult profile.
                val on = p1 as Boolean
                // The safe calls skip the preference write when BeamStore.app is null, yet the
                // in-memory state below still changes. apply() saves asynchronously.
                BeamStore.app
                    ?.getSharedPreferences("beam_mobile", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean("kids_mode", on)
                    ?.apply()
                BeamStore.profile.value = Profile.ADULT
                BeamStore.kidsEnabled.value = on
                if (on) {
                    // Action 5 pops the whole graph inclusively, which leaves the chooser as the
                    // only back-stack entry.
                    nav.navigate("chooser", BeamAppNavAction(nav, 5))
                } else {
                    nav.navigate("home", BeamAppNavAction(nav, 6))
                    // Settings is pushed back on top of the rebuilt home, and launchSingleTop
                    // prevents a duplicate copy if settings is already on top.
                    nav.navigate("settings") {
                        launchSingleTop = true
                    }
                }
            }
        }
    }
}
