/*
 * The app's own icon names, each the Material icon of that name (material-icons-extended), so the
 * screens and the remote name one set.
 */
package com.example.beam.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps the app's own icon names onto Material icons. Each property has a custom getter and no
 * backing field, so every read goes back to the matching Icons property rather than keeping a
 * vector in this object.
 */
object BeamIcons {
    /**
     * The auto-mirrored variant flips horizontally in right-to-left layouts, so the back arrow
     * keeps pointing toward the start edge.
     */
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Cast: ImageVector get() = Icons.Filled.Cast
    /**
     * This one is also auto-mirrored, so the chevron points toward the end edge in either layout
     * direction.
     */
    val ChevronRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val Download: ImageVector get() = Icons.Filled.Download
    val FastForward: ImageVector get() = Icons.Filled.FastForward
    val FastRewind: ImageVector get() = Icons.Filled.FastRewind
    val Info: ImageVector get() = Icons.Filled.Info
    val Movie: ImageVector get() = Icons.Filled.Movie
    val Pause: ImageVector get() = Icons.Filled.Pause
    val Shuffle: ImageVector get() = Icons.Filled.Shuffle
    val SkipNext: ImageVector get() = Icons.Filled.SkipNext
    val SkipPrevious: ImageVector get() = Icons.Filled.SkipPrevious
    /**
     * Sort comes from the auto-mirrored set too, unlike the filled icons around it, which draw the
     * same way in every layout direction.
     */
    val Sort: ImageVector get() = Icons.AutoMirrored.Filled.Sort
    val Stop: ImageVector get() = Icons.Filled.Stop
    val Tv: ImageVector get() = Icons.Filled.Tv
}
