/*
 * Draws the connection group and turns the user's actions into connection attempts and TV
 * searches. All state lives in MutableState objects owned by the caller, so this composable only
 * reads and writes them. Three paths call connect: the keyboard Go action, the Connect button and
 * a tap on a found TV. Each passes a failure callback that stores the message in error, which the
 * address field then shows. The Search button runs searchForTvs in the given scope, which sets
 * searching and fills found.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.FoundTv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the connection settings group: status line, address field, connect and search
 * buttons, and the list of TVs found by the search.
 */
@Composable
fun ColumnScope.ConnectionPageColumnContent(
    input: MutableState<String>,
    onConnected: () -> Unit,
    tint: Color,
    text: String,
    error: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    searching: MutableState<Boolean>,
    found: MutableState<List<FoundTv>?>,
) {
    Column(Modifier.padding(16.dp)) {
        // Status row: a 10dp dot coloured by tint, followed by the status text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(tint),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(12.dp))

        // Any edit clears error, so a stale failure message disappears as soon as the user types;
        // error drives both supportingText and isError, and the Go key connects with the current
        // input.
        OutlinedTextField(
            value = input.value,
            onValueChange = {
                input.value = it
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Beam address") },
            placeholder = { Text("192.168.1.50") },
            supportingText = { error.value?.let { Text(it) } },
            isError = error.value != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(
                onGo = {
                    connect(
                        rawInput = input.value,
                        onConnected = onConnected,
                        onFailure = { error.value = it },
                    )
                },
            ),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Same call as the keyboard Go action, so the button and the keyboard behave the same
            // and report failures through error.
            Button(
                onClick = {
                    connect(
                        rawInput = input.value,
                        onConnected = onConnected,
                        onFailure = { error.value = it },
                    )
                },
            ) { Text("Connect") }
            // The button is disabled while searching is true, so another search cannot start until
            // searchForTvs clears the flag.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        searchForTvs(ctx, searching, found)
                    }
                },
                enabled = !searching.value,
            ) {
                Text(if (searching.value) "Searching…" else "Search")
            }
        }

        // Read once for this composition. null means no search has finished yet and nothing is
        // drawn; an empty list means a search ran and shows the hint instead.
        val foundList = found.value
        if (foundList != null) {
            Spacer(Modifier.height(12.dp))
            if (foundList.isEmpty()) {
                Hint(
                    "No TV answered. Automatic search needs " +
                        "“Media Server for Kodi (UPnP)” on in Beam on the TV; otherwise type the address.",
                )
            } else {
                // One clickable row per found TV, with rounded corners clipping the click ripple.
                foundList.forEach { tv ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // The field is filled with the TV's base so the user sees what was
                                // chosen, and the old error is cleared before the new attempt.
                                input.value = tv.base
                                error.value = null
                                // Connects with tv.base directly rather than rereading
                                // input.value.
                                connect(tv.base, onConnected, onFailure = { error.value = it })
                            }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(BeamIcons.Tv, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        // Weight gives the name column the leftover width, which pushes the
                        // Connect label to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(tv.name, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                tv.base.removePrefix("http://").removeSuffix(":8091"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text("Connect", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
