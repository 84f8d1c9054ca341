/*
 * Runs the cast start sequence as a suspendable callable. First, an accept socket shared through
 * CastServer is created on the IO dispatcher, and then control branches to the Google Cast or DLNA
 * start path. Any failure is reported through CastManager.fail, and the finally block still runs
 * after an early return.
 */
package com.example.beam.mobile.cast

import android.content.Context
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Makes sure the local share server is running, then casts [file] to [item].
 *  Afterwards the Chromecast route callback is removed unless a device is
 *  still being picked. */
internal class CastStart(
    private val active: CastManager.Active,
    private val item: CastDeviceItem,
    private val context: Context,
    private val file: File,
) {
    suspend operator fun invoke() {
        try {
            val serving = withContext(Dispatchers.IO) {
                // Locking on CastServer keeps two concurrent starts from each opening a socket and
                // overwriting CastServer.server.
                synchronized(CastServer) {
                    if (CastServer.server == null || CastServer.server!!.isClosed) {
                        runCatching {
                            // Port 0 lets the system choose any free port.
                            val socket = ServerSocket(0)
                            CastServer.server = socket
                            Thread({ CastServer.serve(socket) }, "cast-accept").apply {
                                // The thread is a daemon, so the accept loop never keeps the
                                // process alive.
                                isDaemon = true; start()
                            }
                        }.isSuccess
                    } else true
                }
            }
            if (!serving) { CastManager.fail(active, "Couldn't start sharing on this phone."); return }

            if (item.isGoogleCast) CastManager.startCast(context, active, file, false)
            else CastManager.startDlna(active, file)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it is never logged or reported as a cast failure.
            throw c
        } catch (e: Exception) {
            CastLog.w("cast to ${item.name} failed", e)
            CastManager.fail(active, "Couldn't cast to ${item.name}.")
        } finally {
            if (CastManager.picking.value == null) {
                Chromecasts.router?.removeCallback(Chromecasts.callback)
            }
        }
    }
}
