/*
 * The rows the settings pages are built of: a titled group of rows, a row that opens a page, switch
 * rows, a row that says whether the TV has a setting on, a row with a radio button, and the divider
 * between rows. A row with an icon shows it as a Badge in the row's tint. Also the hint in a tinted
 * box and the title with a line under it, which the profile chooser shares.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The badge colours of the main page's Kids Mode, Home and Player rows.
val TintKids = Color(0xFFFFB84D)
val TintHome = Color(0xFF6EE7A0)
val TintPlayer = Color(0xFFFF7A9E)

/** A group of rows on a rounded card, under its title. */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(
            title,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/** A row that opens something: its badge, title and value, and an arrow. */
@Composable
fun NavRow(icon: ImageVector, tint: Color, title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Badge(icon, tint)
        Spacer(Modifier.width(12.dp))
        RowText(title, value, Modifier.weight(1f), 1f)
        Icon(BeamIcons.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A switch row with a badge; a tap anywhere on the row flips it. */
@Composable
fun SwitchItem(icon: ImageVector, tint: Color, title: String, value: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = SwitchItemToggleAction(onChange, checked))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Badge(icon, tint)
        Spacer(Modifier.width(12.dp))
        RowText(title, value, Modifier.weight(1f), 1f)
        Switch(checked, onCheckedChange = onChange)
    }
}

/** A switch row without a badge; while not [enabled] it is dimmed and can't be flipped. */
@Composable
fun PlainSwitch(title: String, value: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = SwitchItemToggleAction(onChange, checked))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(title, value, Modifier.weight(1f), if (enabled) 1f else 0.38f)
        Switch(checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** A row's title over its value (left out when empty), at [dim] opacity. */
@Composable
fun RowText(title: String, value: String, modifier: Modifier, dim: Float) {
    Column(modifier.alpha(dim)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (value.isNotEmpty()) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The line between two rows, from [start]: by default where the text of a row with a badge starts. */
@Composable
fun RowDivider(start: Dp = 56.dp) {
    HorizontalDivider(Modifier.padding(start = start), color = MaterialTheme.colorScheme.outlineVariant)
}

/** Something the TV must have on: On, Off, or Unknown while the TV hasn't said. */
@Composable
fun Requirement(title: String, value: String, on: Boolean?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(title, value, Modifier.weight(1f), 1f)
        Spacer(Modifier.width(12.dp))
        Text(
            when (on) { true -> "On"; false -> "Off"; null -> "Unknown" },
            color = when (on) {
                true -> TintHome
                false -> MaterialTheme.colorScheme.error
                null -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** One of several choices, with its radio button and the app's icon when it has one. */
@Composable
fun ChoiceRow(label: String, detail: String, selected: Boolean, icon: ImageBitmap?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        if (icon != null) {
            Image(icon, contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
        }
        RowText(label, detail, Modifier.weight(1f), 1f)
    }
}

/** Help text on a rounded, slightly lighter box. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh).padding(14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A centred title and, under it, what it is about. */
@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
