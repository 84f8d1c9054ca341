/*
 * Acts only when BeamStore.base is empty, otherwise the call does nothing.
 */
package com.example.beam.mobile.ui

import androidx.navigation.NavHostController

import com.example.beam.mobile.data.BeamStore

// With no base address configured, open settings.
fun navigateToSettings(nav: NavHostController) {
    if (BeamStore.base.isEmpty()) {
        // launchSingleTop stops repeated calls from stacking settings twice.
        nav.navigate("settings") { launchSingleTop = true }
    }
}
