/*
 * Part of the stand-in phone (stubs/phone, README): Google Play services' Cast side, which a real
 * phone has and Robolectric does not. Its route provider reports each stand-in Chromecast
 * (Chromecast.kt) to MediaRouter, as Play services' discovery does: a remote route with the
 * control category of the receiver that the app's OptionsProvider (manifest meta-data) names, and
 * the CastDevice in its extras. Selecting the route starts a CastSession on that Chromecast.
 * CastContext, SessionManager, CastSession, CastDevice and RemoteMediaClient are shadows that the
 * phone's configuration and the tests name; they answer the calls the app makes and no others:
 * the session's start and end and its listeners, load, play, pause, seek, status, player state,
 * idle reason, progress listeners and callbacks, all on the main thread.
 */
package phone

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Play services' part on the phone: the Chromecasts on its network, the Cast session and who listens to it. */
object CastSide {
    /** The stand-in Chromecasts on the phone's network. */
    val chromecasts = CopyOnWriteArrayList<Chromecast>()

    private var context: CastContext? = null
    private lateinit var router: MediaRouter
    internal val sessionManager: SessionManager by lazy { Shadow.newInstanceOf(SessionManager::class.java) }
    internal val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    internal var session: CastSession? = null

    /** A new phone (each test's): its Cast side starts over. */
    fun reset() {
        context = null
        listeners.clear()
        session = null
    }

    internal fun main(run: () -> Unit) { Handler(Looper.getMainLooper()).post(run) }

    /** The shared CastContext; the first asks the app's OptionsProvider for its receiver and starts the route provider. */
    internal fun context(app: Context): CastContext = context ?: run {
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val provider = Class.forName(meta?.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)
            ?: throw IllegalStateException("no ${CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY} in the manifest"))
            .getDeclaredConstructor().newInstance() as OptionsProvider
        val receiver = provider.getCastOptions(app).receiverApplicationId
        router = MediaRouter.getInstance(app)
        router.addProvider(CastRoutes(app.applicationContext, CastMediaControlIntent.categoryForCast(receiver)))
        Shadow.newInstanceOf(CastContext::class.java).also { context = it }
    }

    /** [chromecast]'s route was selected: Play services connects to it and launches the receiver. */
    internal fun start(chromecast: Chromecast) {
        end(stopCasting = false)
        val session = Shadow.newInstanceOf(CastSession::class.java)
        this.session = session
        val shadow = Shadow.extract<PhoneCastSession>(session)
        shadow.chromecast = chromecast
        listeners.forEach { it.onSessionStarting(session) }
        main {
            if (this.session !== session) return@main
            val client = Shadow.newInstanceOf(RemoteMediaClient::class.java)
            Shadow.extract<PhoneRemoteMediaClient>(client).chromecast = chromecast
            chromecast.sender = Shadow.extract(client)
            shadow.client = client
            shadow.connected = true
            listeners.forEach { it.onSessionStarted(session, UUID.randomUUID().toString()) }
        }
    }

    /** Ends the session, the receiver stopping with it when [stopCasting]; the route goes back to the phone. */
    internal fun end(stopCasting: Boolean) {
        val session = session ?: return
        this.session = null
        val shadow = Shadow.extract<PhoneCastSession>(session)
        listeners.forEach { it.onSessionEnding(session) }
        shadow.client?.let { Shadow.extract<PhoneRemoteMediaClient>(it).close() }
        shadow.chromecast.sender = null
        if (stopCasting) shadow.chromecast.stop()
        shadow.connected = false
        if (router.selectedRoute.extras?.containsKey(PhoneCastDevice.EXTRA) == true) router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        main { listeners.forEach { it.onSessionEnded(session, 0) } }
    }

    /** The Cast routes Play services adds to MediaRouter: each Chromecast found once discovery is asked for. */
    private class CastRoutes(context: Context, private val category: String) : MediaRouteProvider(context) {
        override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) {
            if (request == null) return
            descriptor = MediaRouteProviderDescriptor.Builder().addRoutes(chromecasts.map { cast ->
                MediaRouteDescriptor.Builder(cast.id, cast.name)
                    .setDescription(cast.model)
                    .addControlFilter(IntentFilter().apply { addCategory(category) })
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setExtras(Bundle().apply { putParcelable(PhoneCastDevice.EXTRA, cast.device) })
                    .setEnabled(true)
                    .build()
            }).build()
        }

        override fun onCreateRouteController(routeId: String): RouteController? {
            val cast = chromecasts.firstOrNull { it.id == routeId } ?: return null
            return object : RouteController() {
                override fun onSelect() = start(cast)
                override fun onUnselect(reason: Int) {
                    val current = session ?: return
                    if (Shadow.extract<PhoneCastSession>(current).chromecast === cast) end(reason == MediaRouter.UNSELECT_REASON_STOPPED)
                }
            }
        }
    }
}

@Implements(CastContext::class)
class PhoneCastContext {
    @Implementation
    protected fun getSessionManager(): SessionManager = CastSide.sessionManager

    companion object {
        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context): CastContext = CastSide.context(context)
    }
}

@Suppress("UNCHECKED_CAST")
@Implements(SessionManager::class)
class PhoneSessionManager {
    @Implementation
    protected fun getCurrentSession(): Session? = CastSide.session

    @Implementation
    protected fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        if (type.isAssignableFrom(CastSession::class.java)) CastSide.listeners += listener as SessionManagerListener<CastSession>
    }

    @Implementation
    protected fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        CastSide.listeners -= listener as SessionManagerListener<CastSession>
    }

    @Implementation
    protected fun endCurrentSession(stopCasting: Boolean) = CastSide.end(stopCasting)
}

@Implements(Session::class)
open class PhoneSession {
    var connected = false

    @Implementation
    protected fun isConnected(): Boolean = connected
}

@Implements(CastSession::class)
class PhoneCastSession : PhoneSession() {
    lateinit var chromecast: Chromecast
    var client: RemoteMediaClient? = null

    @Implementation
    protected fun getCastDevice(): CastDevice = chromecast.device

    @Implementation
    protected fun getRemoteMediaClient(): RemoteMediaClient? = client
}

@Implements(CastDevice::class)
class PhoneCastDevice {
    var name = ""
    var model = ""
    var address: InetAddress? = null

    @Implementation
    protected fun getFriendlyName(): String = name

    @Implementation
    protected fun getModelName(): String = model

    @Implementation
    protected fun getInetAddress(): InetAddress? = address

    @Implementation
    override fun toString() = "\"$name\" ($model) at ${address?.hostAddress}"

    companion object {
        /** Where a Cast route's extras hold its device. */
        const val EXTRA = "phone.CAST_DEVICE"

        @JvmStatic
        @Implementation
        fun getFromBundle(extras: Bundle?): CastDevice? = extras?.getParcelable(EXTRA, CastDevice::class.java)
    }
}

/** The app's side of the receiver's media channel: requests go to the Chromecast, its status comes back to the app's callbacks. */
@Implements(RemoteMediaClient::class)
class PhoneRemoteMediaClient {
    lateinit var chromecast: Chromecast
    private val callbacks = CopyOnWriteArrayList<RemoteMediaClient.Callback>()
    private val progress = HashMap<RemoteMediaClient.ProgressListener, Runnable>()
    private val handler = Handler(Looper.getMainLooper())

    @Implementation
    protected fun registerCallback(callback: RemoteMediaClient.Callback) { callbacks += callback }

    @Implementation
    protected fun unregisterCallback(callback: RemoteMediaClient.Callback) { callbacks -= callback }

    /** Every [periodMs] while the receiver has media, [listener] hears its position and duration. */
    @Implementation
    protected fun addProgressListener(listener: RemoteMediaClient.ProgressListener, periodMs: Long): Boolean {
        val tick = object : Runnable {
            override fun run() {
                if (chromecast.hasMedia) listener.onProgressUpdated(chromecast.positionMs, chromecast.durationMs)
                handler.postDelayed(this, periodMs)
            }
        }
        progress.put(listener, tick)?.let(handler::removeCallbacks)
        handler.postDelayed(tick, periodMs)
        return true
    }

    @Implementation
    protected fun removeProgressListener(listener: RemoteMediaClient.ProgressListener) {
        progress.remove(listener)?.let(handler::removeCallbacks)
    }

    @Implementation
    protected fun load(request: MediaLoadRequestData): PendingResult<RemoteMediaClient.MediaChannelResult> =
        Answer().also { chromecast.load(request, it) }

    @Implementation
    protected fun play() = answered { chromecast.play() }

    @Implementation
    protected fun pause() = answered { chromecast.pause() }

    @Implementation
    protected fun seek(options: MediaSeekOptions) = answered { chromecast.seek(options.position, options.resumeState) }

    @Implementation
    protected fun requestStatus() = answered { status(null) }

    @Implementation
    protected fun isPlaying(): Boolean = chromecast.state == MediaStatus.PLAYER_STATE_PLAYING

    @Implementation
    protected fun getPlayerState(): Int = chromecast.state

    @Implementation
    protected fun getIdleReason(): Int = chromecast.idleReason

    @Implementation
    protected fun getMediaStatus(): MediaStatus? = chromecast.status()

    private fun answered(request: () -> Unit): PendingResult<RemoteMediaClient.MediaChannelResult> =
        Answer().also { request(); it.answer(Status.RESULT_SUCCESS) }

    /** A status message from the receiver: the app's callbacks hear of it, an error first. */
    internal fun status(error: MediaError?) = CastSide.main {
        error?.let { e -> callbacks.forEach { it.onMediaError(e) } }
        callbacks.forEach { it.onStatusUpdated() }
    }

    /** The session ended: no more progress. */
    internal fun close() {
        progress.values.forEach(handler::removeCallbacks)
        progress.clear()
    }
}

/** A request's result, handed to its callback on the main thread once the receiver has answered. */
class Answer : PendingResult<RemoteMediaClient.MediaChannelResult>() {
    private class Result(private val status: Status, private val error: MediaError?) : RemoteMediaClient.MediaChannelResult {
        override fun getStatus() = status
        override fun getMediaError() = error
        override fun getCustomData(): JSONObject? = null
    }

    private var result: Result? = null
    private var callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>? = null
    private var canceled = false

    fun answer(status: Status, error: MediaError? = null) = CastSide.main {
        if (result == null) result = Result(status, error)
        deliver()
    }

    private fun deliver() {
        val r = result ?: return
        callback?.let { callback = null; it.onResult(r) }
    }

    override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>) = CastSide.main {
        if (!canceled) this.callback = callback
        deliver()
    }

    override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>, time: Long, unit: TimeUnit) =
        setResultCallback(callback)

    override fun await(): RemoteMediaClient.MediaChannelResult = await(0, TimeUnit.MILLISECONDS)

    override fun await(time: Long, unit: TimeUnit): RemoteMediaClient.MediaChannelResult = result ?: Result(Status.RESULT_TIMEOUT, null)

    override fun cancel() { canceled = true; callback = null }

    override fun isCanceled() = canceled
}
