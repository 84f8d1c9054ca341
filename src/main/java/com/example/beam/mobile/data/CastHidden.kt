/*
 * Saves the TVs hidden from the cast picker in the "cast_hidden" preference, as "id\tname" entries;
 * BeamApplication reads them back into CastManager.hidden at start.
 */
package com.example.beam.mobile.data

import android.content.Context

fun setCastHidden(ctx: Context, hidden: Map<String, Any>) {
    ctx.getSharedPreferences("beam_mobile", Context.MODE_PRIVATE).edit()
        .putStringSet("cast_hidden", hidden.map { (id, name) -> "$id\t$name" }.toSet())
        .apply()
}
