/*
 * Mirrors whether the owner is resumed into BeamStore.appResumed for as long as the calling
 * coroutine runs.
 */
package com.example.beam.mobile.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.example.beam.mobile.data.BeamStore

import kotlinx.coroutines.awaitCancellation

suspend fun watchLifecycle(owner: LifecycleOwner) =
    owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        BeamStore.appResumed.value = true
        try {
            // Suspends until leaving RESUMED cancels the block, so the finally clears the flag.
            awaitCancellation()
        } finally {
            BeamStore.appResumed.value = false
        }
    }
