/*
 * Lays out the two bodies of the cast picker. One is a scrolling device sheet: a header, one row
 * per found device, a searching indicator that is always shown, and a help box once the slow flag
 * is set and no device has been found. The other is a settings list with a kids switch and Home
 * and Player navigation rows. Both are ColumnScope extensions, so callers place them inside their
 * own Column, and both only read their State inputs.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.cast.CastDeviceItem
import com.example.beam.mobile.cast.CastManager

/**
 * The cast picker for a download ([title]): the TVs found so far, a tap casts to one, its menu
 * hides it. The help shows once eight seconds pass with none found (showSlowHint).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastPicker(
    title: String,
    devices: List<CastDeviceItem>,
    onHideDevice: (CastDeviceItem) -> Unit,
    onPickDevice: (CastDeviceItem) -> Unit,
    onDismiss: () -> Unit,
) {
    val slow = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { showSlowHint(slow) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        CastPickerSheetContent(devices, MaterialTheme.colorScheme, title, onPickDevice, onHideDevice, slow)
    }
}

/** The picker's actions: cast the waiting download to a device, hide a device, or close. */
object CastBridge {
    fun castTo(device: CastDeviceItem) = BeamAppFunctions.pickCastDevice.invoke(device)

    fun hide(device: CastDeviceItem) = BeamAppFunctions.hideCastDevice.invoke(device)

    fun dismissPicker() {
        CastManager.picking.value = null
    }
}

/** One TV: its icon, name and model line; a tap picks it, and its menu's Hide hides it. */
@Composable
private fun DeviceRow(device: CastDeviceItem, onPick: () -> Unit, onHide: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val menuShown = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPick).padding(start = 24.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (device.isGoogleCast) BeamIcons.Cast else BeamIcons.Tv, null, tint = cs.primary)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            Text(device.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (device.detail.isNotEmpty()) Text(device.detail, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
        }
        Box {
            IconButton(onClick = { menuShown.value = true }) { Icon(Icons.Filled.MoreVert, "More") }
            DropdownMenu(menuShown.value, onDismissRequest = { menuShown.value = false }) {
                DropdownMenuItem(text = { Text("Hide") }, onClick = {
                    menuShown.value = false
                    onHide()
                })
            }
        }
    }
}

/**
 * Each pick or hide callback is bound to its device here, so DeviceRow reports taps with no id
 * lookup of its own.
 */
@Composable
private fun ColumnScope.CastPickerSheetContent(
    devices: List<CastDeviceItem>,
    cs: ColorScheme,
    title: String,
    onPick: (CastDeviceItem) -> Unit,
    onHide: (CastDeviceItem) -> Unit,
    slow: State<Boolean>,
) {
    // The remembered scroll state survives recomposition, so the offset holds as devices are
    // added. Navigation bar insets keep the last row clear of the system bar, and 16 dp more is
    // added below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Cast to a TV",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Limited to one line, so a long title ends in an ellipsis instead of pushing the
            // device list down.
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Rows follow list order. An empty list renders none and leaves only the searching row
        // below.
        for (device in devices) {
            // Keying by id keeps each row's remembered state with its device when entries move or
            // drop out.
            key(device.id) {
                // Both lambdas capture this iteration's device, so a tap reports the device shown
                // in that row.
                DeviceRow(device, { onPick(device) }, onHide = { onHide(device) })
            }
        }
        // Shown whether or not devices exist. Only its wording depends on the count.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            // With zero devices this reads "Looking for TVs…"; with one or more it reads "Looking
            // for more…".
            Text(
                if (devices.isEmpty()) "Looking for TVs…" else "Looking for more…",
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant,
            )
        }
        // Hint shown only after discovery has found nothing for a while
        if (devices.isEmpty() && slow.value) Text(
            "The TV must be on and on the same Wi-Fi as this phone. " +
                "Chromecast, Google TV and smart TVs with DLNA (Samsung, LG, Sony and others) show up here.",
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(cs.surfaceContainerHigh)
                .padding(14.dp),
        )
    }
}

/**
 * This function only reads its State values, so the caller must update them for the switch and the
 * subtitles to change.
 */
@Composable
internal fun ColumnScope.ProfilesAndScreensContent(
    onToggleKidsMode: (Boolean) -> Unit,
    onOpenPage: (SettingsPage) -> Unit,
    title: String,
    kidsModeShown: State<Boolean>,
    genresShown: State<Boolean>,
    decadesShown: State<Boolean>,
) {
    SwitchItem(
        Icons.Default.Face,
        TintKids,
        "Kids Mode",
        "“Who's watching?” and a Kids profile",
        kidsModeShown.value,
        onToggleKidsMode,
    )
    RowDivider()
    // The subtitle names the visible home sections. For example, genres on with decades off gives
    // "Genres", and both off gives the hidden text.
    NavRow(
        Icons.Default.Home,
        TintHome,
        "Home",
        when {
            genresShown.value && decadesShown.value -> "Genres, Through the decades"
            genresShown.value -> "Genres"
            decadesShown.value -> "Through the decades"
            else -> "Genres and decades hidden"
        },
        { onOpenPage(SettingsPage.HOME) },
    )
    RowDivider()
    // Uses the passed title as the subtitle and opens the PLAYER page when tapped.
    NavRow(
        Icons.Default.PlayArrow,
        TintPlayer,
        "Player",
        title,
        { onOpenPage(SettingsPage.PLAYER) },
    )
}
