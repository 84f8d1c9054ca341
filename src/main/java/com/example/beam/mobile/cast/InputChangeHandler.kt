/*
 * Dispatches on classId to one of several callbacks whose untyped constructor arguments are cast
 * per case. The arguments must match the chosen classId or a ClassCastException is thrown. Case 0
 * writes an hdlr payload. Case 1 forwards a download to PlayActions.downloaded. Case 2 queues new
 * downloads. Case 3 is a grid filter predicate. Case 4 sets one state and clears another. Any
 * other value unlocks a Mutex, using name as the owner.
 */
package com.example.beam.mobile.cast

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.DownloadService
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Snapshots
import com.example.beam.mobile.ui.GridItem
import com.example.beam.mobile.ui.PlayActions

import kotlinx.coroutines.sync.Mutex

import kotlin.text.Charsets

class InputChangeHandler(
    private val type: Any?,
    private val classId: Int,
    private val name: Any?
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        when (classId) {
            // hdlr payload: handler type and a zero-terminated name
            0 -> {
                val p1 = o as Box
                val p01 = type as String
                val p02 = name as String
                // Writes a zero pre_defined field, the handler fourcc and 12 reserved zero bytes,
                // then the name terminated by a zero byte.
                p1.u32(0)
                p1.fourcc(p01)
                p1.zeros(12)
                p1.bytes(p02.toByteArray(Charsets.US_ASCII))
                p1.u8(0)
            }

            1 -> {
                val p1 = o as Download
                val p01 = type as Context
                val p02 = name as State<List<Download>>
                PlayActions.downloaded(p01, p1, p02.value)
            }

            2 -> {
                val p1 = o as List<Download>
                if (p1.isNotEmpty()) {
                    // The notification permission is requested only on API 33+ when it is not yet
                    // granted. Launch failures are swallowed, and queueing continues either way.
                    if (Build.VERSION.SDK_INT >= 33
                        && ContextCompat.checkSelfPermission(type as Context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        val launcher = name as ManagedActivityResultLauncher<String, Boolean>
                        runCatching { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
                    }
                    val ctx = Downloads.app
                    // Without Downloads.app nothing is queued, though the permission prompt may
                    // already have been shown.
                    if (ctx != null) {
                        val app = ArrayList<Download>()
                        val items = Downloads.items
                        // new downloads go first; keys already queued are skipped
                        do {
                            // Compare-and-set loop: each retry rebuilds app from a fresh snapshot.
                            // Example: the queue holds a and b, and the input is b, c, c. Then app
                            // becomes [c] and next becomes [c, a, b]; a repeated input key fails
                            // have.add and is dropped.
                            val cur = items.value
                            app.clear()
                            val have = HashSet<String>().apply { cur.forEach { add(it.key) } }
                            p1.forEach { if (have.add(it.key)) app += it }
                            val next = if (app.isEmpty()) cur else app + cur
                        } while (!items.compareAndSet(cur, next))
                        // Runs even when nothing new was added.
                        Snapshots.prune(items.value)
                        // Saving, committing, fetching art (once per distinct non-blank poster)
                        // and starting the service happen only when something was added.
                        if (app.isNotEmpty()) {
                            Downloads.save()
                            Snapshots.commit()
                            app.filter { it.poster.isNotBlank() }.distinctBy { it.poster }.forEach { d ->
                                Downloads.fetchArt(ctx, d.base, d.poster)
                            }
                            DownloadService.start(ctx)
                        }
                    }
                }
            }

            3 -> {
                val p1 = o as GridItem
                val p01 = type as MutableState<Boolean>
                val p02 = name as State<Set<String>>
                // True when the filter flag is off, or when the item's key is in the selected set.
                return !p01.value || p1.key in p02.value
            }

            4 -> {
                val p1 = o as String
                val p01 = type as MutableState<String?>
                val p02 = name as MutableState<String?>
                p01.value = p1
                p02.value = null
            }

            else -> (type as Mutex).unlock(name)
        }
        // Every case except 3 returns Unit.
        return Unit
    }
}
