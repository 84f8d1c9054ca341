/*
 * Clears remoteOpen when showRemote is false, otherwise leaves it unchanged.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState

fun resetRemoteOpen(showRemote: Boolean, remoteOpen: MutableState<Boolean>) {
    if (!showRemote) remoteOpen.value = false
}
