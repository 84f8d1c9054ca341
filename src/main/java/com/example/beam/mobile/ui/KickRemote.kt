package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

// Nudge the status poller out of its inter-poll wait so it fetches immediately.
fun kickRemote() { BeamStore.remoteKick.tryEmit(Unit) }
