/*
 * Checks Coil's disk cache for each poster URL, keyed by the URL string itself, and enqueues a
 * 64x64 load from base's /a endpoint under that same key for each miss, so later loads of that URL
 * hit disk.
 */
package com.example.beam.mobile.data

import android.content.Context
import android.net.Uri
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * Warm Coil's disk cache with 64px poster `/a` URLs that aren't on disk yet.
 * Best-effort: requests are only enqueued and skip the memory cache.
 */
internal fun prefetchArt(ctx: Context, base: String, urls: List<String>) {
    val loader = Coil.imageLoader(ctx)
    val disk = loader.diskCache
    for (u in urls) {
        // With no disk cache every URL is requested; an empty base skips all of them.
        if (disk != null) {
            val snap = disk.openSnapshot(u)
            if (snap != null) { snap.close(); continue }   // already on disk
        }
        // a blank u must not enqueue a `/a?u=` request that can't load
        val url = if (base.isEmpty() || u.isBlank()) null else "$base/a?u=${Uri.encode(u)}"
        if (url == null) continue
        loader.enqueue(
            ImageRequest.Builder(ctx).data(url).diskCacheKey(u)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .size(64, 64).build()
        )
    }
}
