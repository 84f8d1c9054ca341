/*
 * Refreshes a SaveableHolder with the current saver, value and inputs on every call. Its registry
 * entry is rebuilt only when the registry or the key has changed.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

inline fun updateSaveableHolder(
    holder: SaveableHolder,
    value: Any?,
    saver: Saver<Any?, Any>,
    registry: SaveableStateRegistry?,
    key: String,
    inputs: Array<Any?>,
) {
    var requireNewEntry = false
    if (holder.registry !== registry) {
        holder.registry = registry
        requireNewEntry = true
    }
    if (holder.key != key) {
        holder.key = key
        requireNewEntry = true
    }
    holder.saver = saver
    holder.value = value
    holder.inputs = inputs
    // Only a holder that already has an entry is swapped. Unregistering first removes the entry
    // filed under the old key or registry before register adds one for the new pair.
    if (holder.entry != null && requireNewEntry) {
        holder.entry!!.unregister()
        holder.entry = null
        holder.register()
    }
}
