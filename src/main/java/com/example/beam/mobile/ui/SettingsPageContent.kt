/*
 * Lays out a settings page chosen by target and shares the MutableState current with the pages.
 * The MAIN page writes the next page into current, and CONNECTION resets it to MAIN before calling
 * onDone.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Scrollable content of one settings page, centred and capped at 600dp wide. */
internal class SettingsPageContent(private val current: MutableState<SettingsPage>, private val onOpen: (Boolean) -> Unit, private val onDone: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: SettingsPage) {
        // The outer column scrolls, pads and centres, so the inner column's width cap leaves equal
        // margins on wide screens.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills narrow screens fully and
            // stops at 600dp on wider ones; e.g. 900dp of space leaves 150dp each side before
            // padding.
            Column(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The page comes from the target argument, not from current.value; values not
                // listed below render only the trailing spacer.
                when (target) {
                    // MainPage navigates by writing the chosen page into current, and onOpen
                    // passes through untouched.
                    SettingsPage.MAIN -> MainPage({ current.value = it }, onOpen)
                    // State is reset to MAIN first, so onDone already sees the main page selected.
                    SettingsPage.CONNECTION -> ConnectionPage {
                        current.value = SettingsPage.MAIN
                        onDone()
                    }
                    SettingsPage.HOME -> HomePage()
                    SettingsPage.PLAYER -> PlayerPage()
                    SettingsPage.CASTING -> CastingPage()
                    SettingsPage.ABOUT -> AboutPage()
                    else -> {}
                }
                // Adds 16dp after the last child, on top of the 20dp spacing and the outer 8dp
                // padding.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
