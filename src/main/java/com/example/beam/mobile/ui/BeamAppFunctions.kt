/*
 * Bundles many single-argument functions into one class, with the classId given at construction
 * choosing which behaviour invoke runs. The generic invoke(Any?) casts its argument to the type
 * that classId expects and either hands it to a typed overload or works on it inline. The cases
 * cover navigation options, tab transition animations, list item keys, a graphics layer tilt, and
 * the cast device picker. The picker cases read and write shared CastManager state (picking,
 * active, now, hidden, app) and Dlna.job. Choosing a device does nothing unless picking already
 * holds a download.
 */
package com.example.beam.mobile.ui

import android.content.Intent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import com.example.beam.mobile.cast.CastDeviceItem
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.cast.CastNow
import com.example.beam.mobile.cast.CastPhase
import com.example.beam.mobile.cast.CastService
import com.example.beam.mobile.cast.Chromecasts
import com.example.beam.mobile.cast.Dlna
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import com.example.beam.mobile.data.setCastHidden
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Lambda

// Single-argument lambdas used by BeamApp, sharing one class; classId picks the behaviour.
class BeamAppFunctions(private val classId: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

  /**
   * Shared by classIds 19, 20, 22 and 24, which all reduce a Movie to its key.
   */
  fun invoke(movie: Movie): String {
    return movie.key
  }

  fun invoke(show: Show): String {
    return show.key
  }

  /**
   * Only classId 0 pops to home and restores saved tab state. Every other id, including 3 and 6,
   * only sets launchSingleTop.
   */
  fun invoke(builder: NavOptionsBuilder) {
    when (classId) {
      0 -> {
        // Switch tabs: pop back to home keeping its state, and restore the target tab's state
        builder.popUpTo("home") { saveState = true }
        // Single-top stops a second copy of the target being stacked when it is already on top.
        builder.launchSingleTop = true
        builder.restoreState = true
      }
      3 -> {
        builder.launchSingleTop = true
      }
      else -> {
        builder.launchSingleTop = true
      }
    }
  }

  /**
   * ClassIds 4 and 5 make the popUpTo inclusive, so the target route is popped as well. Every
   * other id, in practice 9, keeps that route's state instead.
   */
  fun invoke(builder: PopUpToBuilder) {
    when (classId) {
      4 -> {
        builder.inclusive = true
      }
      5 -> {
        builder.inclusive = true
      }
      else -> {
        builder.saveState = true
      }
    }
  }

  /**
   * ClassId 7 starts casting the pending download to the picked device. Any other id, in practice
   * 8, hides the device.
   */
  fun invoke(item: CastDeviceItem) {
    when (classId) {
      7 -> {
        // A device was picked for the pending download: start casting it there
        val picking = CastManager.picking
        val download: Download? = picking.value
        if (download != null) {
          // Picking is cleared before any other work, so a second tap finds null and does nothing.
          // It stays cleared even if app is null or the file is missing.
          picking.value = null
          Dlna.job?.cancel()
          Dlna.job = null
          val app = CastManager.app
          if (app != null) {
            val active = CastManager.active
            if (active != null) {
              // The current session is finished before the new one is set up. The third argument
              // is true only when the picked device differs from the active one.
              CastManager.finish(active, false, active.device.id != item.id, true)
            }
            val file = File(download.path)
            // When the path no longer points to a regular file, no Active is created and the user
            // sees a message instead.
            if (!file.isFile) {
              Chromecasts.router?.removeCallback(Chromecasts.callback)
              BeamStore.messages.tryEmit("This download isn't on the device any more.")
            } else {
              val newActive = CastManager.Active(download, item)
              CastManager.active = newActive
              // Progress starts at PREPARING with both numbers at 0 until stream reports back.
              CastManager.now.value = CastNow(item.name, download.playerTitle, CastPhase.PREPARING, 0L, 0L)
              // A failure to start the foreground service is swallowed, and streaming is launched
              // anyway.
              runCatching {
                app.startForegroundService(Intent(app, CastService::class.java))
              }
              // The job is stored on the Active so finishing that session later can reach it.
              newActive.job = CastManager.scope.launch {
                CastManager.stream(newActive, item, app, file)
              }
            }
          }
        }
      }
      else -> {
        // Hide the device from the picker and persist the hidden set
        val app = CastManager.app
        if (app != null) {
          val hidden = CastManager.hidden
          // Adds the id-to-name pair through update, so concurrent changes are not lost.
          hidden.update { it + (item.id to item.name) }
          // Persists the value read after the update.
          setCastHidden(app, hidden.value)
        }
      }
    }
  }

  /**
   * Action cases return Unit, key cases return a key or null, and transition cases return an
   * animation. A p1 of the wrong type throws ClassCastException.
   */
  override fun invoke(p1: Any?): Any? {
    when (classId) {
      0 -> {
        invoke(p1 as NavOptionsBuilder)
        return Unit
      }
      1 -> {
        val transition: AnimatedContentTransitionScope<*> = p1 as AnimatedContentTransitionScope<*>
        // Moving between tabs swaps content with no animation. Any other navigation fades in over
        // 150 ms.
        return if (betweenTabs(transition)) {
          EnterTransition.None
        } else {
          fadeIn(animationSpec = tween(150))
        }
      }
      2 -> {
        val transition: AnimatedContentTransitionScope<*> = p1 as AnimatedContentTransitionScope<*>
        return if (betweenTabs(transition)) {
          ExitTransition.None
        } else {
          // Mirrors the enter case: no exit animation between tabs, otherwise a 150 ms fade out.
          fadeOut(animationSpec = tween(150))
        }
      }
      3 -> {
        invoke(p1 as NavOptionsBuilder)
        return Unit
      }
      4 -> {
        invoke(p1 as PopUpToBuilder)
        return Unit
      }
      5 -> {
        invoke(p1 as PopUpToBuilder)
        return Unit
      }
      6 -> {
        invoke(p1 as NavOptionsBuilder)
        return Unit
      }
      7 -> {
        invoke(p1 as CastDeviceItem)
        return Unit
      }
      8 -> {
        invoke(p1 as CastDeviceItem)
        return Unit
      }
      9 -> {
        invoke(p1 as PopUpToBuilder)
        return Unit
      }
      in 10..12 -> {
        // These ids ignore the argument and always give a null key.
        return null
      }
      13 -> {
        val episode: Episode = p1 as Episode
        return episode.key
      }
      14 -> {
        return null
      }
      15 -> {
        val group: List<Download> = p1 as List<Download>
        // Expects a non-empty list, since first() throws on an empty one. For example, a first
        // download with showKey "abc" gives "show:abc".
        return "show:" + group.first().showKey
      }
      16 -> {
        return null
      }
      17 -> {
        (p1 as Boolean)
        return Unit
      }
      18 -> {
        val item: ContinueItem = p1 as ContinueItem
        // The key comes from the item's history entry, not from the item itself.
        return item.history.key
      }
      19 -> {
        return invoke(p1 as Movie)
      }
      20 -> {
        return invoke(p1 as Movie)
      }
      21 -> {
        return invoke(p1 as Show)
      }
      22 -> {
        return invoke(p1 as Movie)
      }
      23 -> {
        return invoke(p1 as Show)
      }
      24 -> {
        return invoke(p1 as Movie)
      }
      25 -> {
        return invoke(p1 as Show)
      }
      26 -> {
        return invoke(p1 as Show)
      }
      27 -> {
        val shelf: DecadeShelf = p1 as DecadeShelf
        // A decade shelf is keyed by its decade.
        return shelf.decade
      }
      28 -> {
        return null
      }
      else -> {
        // Tilted, offset layer: 10dp right, 18dp down, rotated 14 degrees
        val layer: GraphicsLayerScope = p1 as GraphicsLayerScope
        // Multiplying by density turns dp into pixels. At density 2.0 this gives 20 px across and
        // 36 px down.
        layer.translationX = layer.density * 10
        layer.translationY = layer.density * 18
        layer.rotationZ = 14.0f
        return Unit
      }
    }
  }

  /**
   * One shared instance per classId, so callers reuse these rather than constructing new ones.
   */
  companion object {
    @JvmField val goTabOptions = BeamAppFunctions(0)
    @JvmField val enterTransition = BeamAppFunctions(1)
    @JvmField val exitTransition = BeamAppFunctions(2)
    @JvmField val singleTopOptions = BeamAppFunctions(3)
    @JvmField val popUpToInclusive = BeamAppFunctions(4)
    @JvmField val popUpToInclusive2 = BeamAppFunctions(5)
    @JvmField val singleTopOptions2 = BeamAppFunctions(6)
    @JvmField val pickCastDevice = BeamAppFunctions(7)
    @JvmField val hideCastDevice = BeamAppFunctions(8)
    @JvmField val popUpToSaveState = BeamAppFunctions(9)
    @JvmField val noKey10 = BeamAppFunctions(10)
    @JvmField val noKey11 = BeamAppFunctions(11)
    @JvmField val noKey12 = BeamAppFunctions(12)
    @JvmField val episodeKey = BeamAppFunctions(13)
    @JvmField val noKey14 = BeamAppFunctions(14)
    @JvmField val downloadGroupKey = BeamAppFunctions(15)
    @JvmField val noKey16 = BeamAppFunctions(16)
    @JvmField val ignoreBoolean = BeamAppFunctions(17)
    @JvmField val continueItemKey = BeamAppFunctions(18)
    @JvmField val becauseYouWatchedKey = BeamAppFunctions(19)
    @JvmField val topMoviesKey = BeamAppFunctions(20)
    @JvmField val topShowsKey = BeamAppFunctions(21)
    @JvmField val offlineMoviesKey = BeamAppFunctions(22)
    @JvmField val offlineShowsKey = BeamAppFunctions(23)
    @JvmField val allMoviesKey = BeamAppFunctions(24)
    @JvmField val allShowsKey = BeamAppFunctions(25)
    @JvmField val nextUpKey = BeamAppFunctions(26)
    @JvmField val decadeKey = BeamAppFunctions(27)
    @JvmField val noKey28 = BeamAppFunctions(28)
    /**
     * 29 has no case of its own in invoke and so falls through to the tilt in the else branch.
     */
    @JvmField val tiltLayer = BeamAppFunctions(29)
  }
}
