/*
 * Entry activity that, once per process, loads the host, home toggles, chooser snapshot and hero
 * frame values from the beam_mobile preferences into BeamStore. It then sets the connection state
 * and starts a refresh. When the device is not on a local-type network, it shows the saved library
 * before that refresh. After setting the Compose content, a fresh launch holds the first draw
 * until 750ms have passed. On Android 12 and later it also replaces the splash exit with a custom
 * animation.
 */
package com.example.beam.mobile

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.ChooserSnapshot
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.strings

import com.example.beam.mobile.ui.BeamApp
import com.example.beam.mobile.ui.BeamTheme

import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    // The launch screen is held until 750ms after this point.
    private val createdAt = SystemClock.uptimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place when the window is created.
        setTheme(R.style.Theme_BeamMobile)
        super.onCreate(savedInstanceState)
        // Dark styles on transparent bars keep the system icons light over the content drawn
        // behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // BeamStore outlives the activity, so recreating it (for example on rotation) skips this
        // reload.
        if (BeamStore.app == null) {
            BeamStore.app = applicationContext
            val prefs = getSharedPreferences("beam_mobile", MODE_PRIVATE)
            // An empty host means none is configured.
            BeamStore.base = prefs.getString("host", "") ?: ""
            BeamStore.kidsEnabled.value = prefs.getBoolean("kids_mode", false)
            BeamStore.homeGenres.value = prefs.getBoolean("home_genres", true)
            BeamStore.homeDecades.value = prefs.getBoolean("home_decades", true)
            // If either array is missing or the JSON is bad, the whole snapshot becomes null;
            // missing counts read as 0 through optInt.
            BeamStore.chooser.value = prefs.getString("chooser_snapshot", null)?.let { raw ->
                runCatching {
                    val json = JSONObject(raw)
                    ChooserSnapshot(
                        json.getJSONArray("a").strings(),
                        json.getJSONArray("k").strings(),
                        json.optInt("am"),
                        json.optInt("as"),
                        json.optInt("km"),
                        json.optInt("ks"),
                    )
                }.getOrNull()
            }
            // Example: a stored "frame:42" = 0.3f becomes "42" to 0.3f; keys with non-Float values
            // are ignored.
            BeamStore.heroFrames.value = prefs.all.mapNotNull { (key, value) ->
                if (key.startsWith("frame:") && value is Float) key.removePrefix("frame:") to value else null
            }.toMap()
            BeamStore.conn.value = if (BeamStore.base.isEmpty()) Conn.NoHost else Conn.Connecting
            if (BeamStore.base.isNotEmpty()) {
                // Off Wi-Fi, ethernet and VPN the host is unlikely to be reachable,
                // so the saved library is shown right away.
                val onLocalNetwork = runCatching {
                    val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                    val caps = manager.getNetworkCapabilities(manager.activeNetwork)
                    caps != null && (
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        )
                }.getOrDefault(true)
                if (!onLocalNetwork) BeamStore.showSaved()
            }
            // The refresh is launched whether or not the saved library was shown.
            BeamStore.scope.launch {
                BeamStore.refresh()
            }
        }

        setContent {
            BeamTheme {
                BeamApp()
            }
        }

        // Skipped on recreation, when no splash is on screen.
        if (savedInstanceState == null) {
            val content = findViewById<View>(android.R.id.content)!!
            content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels that frame, so every pre-draw pass checks again.
                    // Example: created at 1000 and checked at 1400, 400 is under 750 and the frame
                    // is skipped.
                    val ready = SystemClock.uptimeMillis() - createdAt >= 750L
                    if (ready) content.viewTreeObserver.removeOnPreDrawListener(this)
                    return ready
                }
            })
            // The splashScreen property only exists from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                splashScreen.setOnExitAnimationListener { provider ->
                    // A 280ms pop-and-fade: scale the icon slightly larger
                    // while the splash fades out.
                    val iconView = provider.iconView
                    iconView?.animate()
                        ?.scaleX(1.12f)?.scaleY(1.12f)
                        ?.setDuration(280L)
                        ?.start()
                    // remove() at the end of the fade is what takes the splash view off the
                    // screen.
                    provider
                        .animate()
                        .alpha(0f)
                        .setDuration(280L)
                        .setInterpolator(DecelerateInterpolator())
                        .withEndAction { provider.remove() }
                        .start()
                }
            }
        }
    }
}
