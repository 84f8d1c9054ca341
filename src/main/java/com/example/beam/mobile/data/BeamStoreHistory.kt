/*
 * Fetches history.json off the main thread and maps each object in its items array to a
 * HistoryItem; missing booleans and numbers fall back to org.json defaults of false and zero.
 */
package com.example.beam.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** /history.json → items that have a non-empty key. */
internal suspend fun loadHistory(base: String): List<HistoryItem> {
    val v = withContext(Dispatchers.IO) { BeamApi.get(base, "/history.json", 10000) }
    val arr = v.optJSONArray("items")
    // A missing items array gives an empty list; entries that aren't objects become null and are
    // filtered out.
    val items = if (arr == null) emptyList() else List(arr.length()) { i ->
        val o = arr.optJSONObject(i) ?: return@List null
        HistoryItem(
            Parse.str(o, "key"), Parse.str(o, "t"), Parse.str(o, "sub"),
            Parse.str(o, "poster"), Parse.str(o, "src"),
            o.optBoolean("w"), o.optInt("prog"), o.optLong("lp"),
            Parse.str(o, "still"),
        )
    }.filterNotNull()
    return items.filter { it.key.isNotEmpty() }   // drop entries without a key
}
