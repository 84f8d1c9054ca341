/*
 * Tracks the Cast devices on the network and connects to one of them on request. The first connect
 * gets the shared cast framework and a MediaRouter, and registers the route callback. From then
 * on, each route change rebuilds the devices list. To connect, the code waits for the chosen route
 * to appear, returns an existing connected session if that route is already selected, and
 * otherwise selects the route and waits for the session manager to report success or failure. A
 * listener registered with the framework's context hands any ended session to CastManager.
 */
package com.example.beam.mobile.cast

import android.content.Context
import android.os.SystemClock
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Cast devices Beam is pointed at.
 *
 * MediaRouter lists the Cast devices on the network, and the cast framework connects to
 * the one you picked. [connect] joins the two.
 */
object Chromecasts {

    /** Which MediaRouter routes count as Cast devices. */
    val selector: MediaRouteSelector by lazy {
        MediaRouteSelector.Builder()
            .addControlCategory(
                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            )
            .build()
    }

    /**
     * Filled only by refresh. It stays empty until a connect has created the router and registered
     * the route callback.
     */
    val devices = MutableStateFlow<List<CastDeviceItem>>(emptyList())

    /**
     * Kept after the first successful lookup so the framework is looked up only once.
     */
    var castContext: CastContext? = null
    var router: MediaRouter? = null
    /**
     * Once set, it is never cleared, so a failed lookup is not retried.
     */
    private var unavailable = false

    // -- discovery --------------------------------------------------------------

    val callback = object : MediaRouter.Callback() {
        // Each added, changed or removed route rebuilds the whole list instead of patching one
        // entry.
        override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) = refresh()
        override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) = refresh()
        override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) = refresh()
    }

    fun refresh() {
        val media = router ?: return   // nothing is listening, so there's nothing to show
        // Skips the default route, disabled routes and routes outside the selector. Each routeId
        // is "cast:" plus the route's id, the same form connect searches for. A reported
        // model "M" becomes "M · Google Cast", and a missing or blank model gives just "Google
        // Cast".
        devices.value = media.routes
            .filterNot { it.isDefault }
            .filter { it.isEnabled && it.matchesSelector(selector) }
            .map { route ->
                // The model name, when the device reports one, goes next to the Google Cast label.
                val model = route.extras?.let { CastDevice.getFromBundle(it) }?.modelName
                    ?.takeIf { it.isNotBlank() }
                CastDeviceItem(
                    id = "cast:${route.id}",
                    name = route.name,
                    detail = model?.let { "$it · Google Cast" } ?: "Google Cast",
                    live = true,
                )
            }
    }

    // -- connection -------------------------------------------------------------

    /** The outcome of a [connect]: the session, or why there is none. */
    class Connect(val session: CastSession?, val why: String)

    /**
     * Connects to the TV whose route is [routeId], and tells us why when it doesn't.
     */
    suspend fun connect(context: Context, routeId: String): Connect {
        /**
         * Calls the helper below, which returns null when the framework cannot be
         * obtained.
         */
        val cast = context(context)
            ?: return failed("Google Cast isn't available on this phone")

        /**
         * The router is created once and reused. The callback is added on every connect, with
         * discovery requested, so routes keep being scanned.
         */
        val media = router ?: MediaRouter.getInstance(context).also { router = it }
        media.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)

        // MediaRouter has to see the TV before it can be opened.
        var route = media.routes.firstOrNull { "cast:${it.id}" == routeId }
        /**
         * Polls every 250 ms for up to 6 seconds, which gives a route that has not been discovered
         * yet time to show up.
         */
        val giveUp = SystemClock.elapsedRealtime() + 6_000
        while (route == null && SystemClock.elapsedRealtime() < giveUp) {
            delay(250)
            route = media.routes.firstOrNull { "cast:${it.id}" == routeId }
        }
        if (route == null) {
            CastLog.w("TV not in the Cast list (${media.routes.size} routes)")
            return failed("it dropped out of the TV list")
        }

        // Already connected to it? Then there is nothing to do.
        val manager = cast.sessionManager
        val current = manager.currentSession as? CastSession
        /**
         * Uses an identity check: the session is reused only when the exact route found above is
         * the selected one and its session is connected.
         */
        if (current != null && current.isConnected && media.selectedRoute === route) {
            return Connect(current, "")
        }

        // Connect. Selecting the route triggers a session.
        val result = CompletableDeferred<Connect>()
        /**
         * Only the first start, resume or failure report counts. Later complete calls on the
         * deferred have no effect.
         */
        val listener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(s: CastSession, id: String) {
                result.complete(Connect(s, ""))
            }

            override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) {
                result.complete(Connect(s, ""))
            }

            override fun onSessionStartFailed(s: CastSession, error: Int) {
                result.complete(failed("Cast error $error"))
            }

            override fun onSessionResumeFailed(s: CastSession, error: Int) {
                result.complete(failed("Cast error $error"))
            }

            override fun onSessionStarting(s: CastSession) = Unit
            override fun onSessionResuming(s: CastSession, id: String) = Unit
            override fun onSessionSuspended(s: CastSession, reason: Int) = Unit
            override fun onSessionEnding(s: CastSession) = Unit
            override fun onSessionEnded(s: CastSession, error: Int) = Unit
        }

        /**
         * Registered before selectRoute so a report that arrives straight away is not missed.
         */
        manager.addSessionManagerListener(listener, CastSession::class.java)
        return try {
            // This is what starts the session.
            media.selectRoute(route)

            // A timeout yields null, which becomes a failure. The finally block removes the
            // listener on every exit, including cancellation.
            withTimeoutOrNull(30_000) { result.await() }
                ?: failed("no answer in 30 seconds")
        } finally {
            manager.removeSessionManagerListener(listener, CastSession::class.java)
        }
    }

    /**
     * Logs the reason and returns a null session. Successful outcomes carry an empty reason
     * instead.
     */
    private fun failed(why: String): Connect {
        CastLog.w("connect failed: $why")
        return Connect(null, why)
    }

    // -- the framework ---------------------------------------------------------

    /**
     * Opening the framework can throw on devices without Play Services; then Cast is
     * marked unavailable instead of taking the process down.
     */
    fun context(context: Context): CastContext? {
        castContext?.let { return it }
        if (unavailable) return null

        // runCatching turns any exception from the lookup into null, which marks Cast as
        // unavailable.
        val cast = runCatching { CastContext.getSharedInstance(context) }
            .getOrNull()
        if (cast == null) {
            unavailable = true
            return null
        }
        castContext = cast
        // The ended listener is added only here, so it is registered once per cached context.
        cast.sessionManager.addSessionManagerListener(ended, CastSession::class.java)
        return cast
    }

    /** Finishes the active cast when its session ends. */
    private val ended = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(s: CastSession) = Unit
        override fun onSessionStarted(s: CastSession, id: String) = Unit
        override fun onSessionStartFailed(s: CastSession, error: Int) = Unit
        override fun onSessionResuming(s: CastSession, id: String) = Unit
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) = Unit
        override fun onSessionResumeFailed(s: CastSession, error: Int) = Unit
        override fun onSessionSuspended(s: CastSession, reason: Int) = Unit
        override fun onSessionEnding(s: CastSession) = Unit

        override fun onSessionEnded(s: CastSession, error: Int) {
            // Acts only when CastManager's active entry holds this same session instance, so an
            // unrelated session that ends is ignored.
            CastManager.active?.takeIf { it.session === s }
                ?.let { CastManager.finish(it, false, false, false) }
        }
    }
}
