/*
 * Step: one numbered line of the how-to that the empty downloads list shows. WatchedBadge: the
 * round check mark on the poster of a watched download.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Step [n] in a tinted circle, then its [text]. */
@Composable
fun Step(n: Int, text: String) {
    val c = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).background(c.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            Text(n.toString(), color = c.onPrimaryContainer, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A check mark in a primary-coloured circle. */
@Composable
fun WatchedBadge(modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    Box(modifier.size(22.dp).background(c.primary, CircleShape), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Check, "Watched", Modifier.size(14.dp), tint = c.onPrimary)
    }
}
