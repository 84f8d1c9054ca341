/*
 * Overwrites the saved profile state with the current profile's value, including null.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.beam.mobile.data.Profile

// Copies the current profile into the saved one.
private suspend fun syncSavedProfile(savedProfile: MutableState<Profile?>, profile: State<Profile?>) {
    // The two states are not linked afterwards, so later profile changes reach the saved state
    // only on another call.
    savedProfile.value = profile.value
}
