/*
 * The top of a detail page, shared by the movie and show pages: the backdrop (the poster when there
 * is none) behind the back button and the page's actions, then the logo or the title over the meta
 * line. The backdrop moves at half the list's scroll; a framable one also follows a sideways drag.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The logo shows once the page is [ready] (its detail loaded or given up on), so a title is not
 * swapped for a logo while the page settles; a logo that fails to load leaves the title.
 */
@Composable
fun DetailHeader(
    title: String,
    meta: String,
    poster: String?,
    backdrop: String?,
    logo: String?,
    onBack: () -> Unit,
    scrollOffset: () -> Float,
    framable: Boolean,
    ready: Boolean,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    val art = backdrop.orEmpty().ifEmpty { poster.orEmpty() }
    val haptics = LocalHapticFeedback.current
    val dragBias = remember(art) { mutableFloatStateOf(0f) }
    var logoFailed by remember(logo) { mutableStateOf(false) }
    val drag = if (framable && art.isNotEmpty()) {
        Modifier.pointerInput(art) { detectBackdropDrag(haptics, art, dragBias) }
    } else {
        Modifier
    }
    Box(Modifier.fillMaxWidth().height(if (isWide()) 420.dp else 340.dp)) {
        AsyncImage(
            art, null,
            Modifier.fillMaxSize().graphicsLayer(TranslationHalver(scrollOffset)).then(drag)
                .graphicsLayer { translationX = -dragBias.floatValue },
            contentScale = ContentScale.Crop,
        )
        // Dark at the top for the buttons, the page's colour at the foot for the text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to Color(0x99000000), 0.35f to Color.Transparent, 1f to MaterialTheme.colorScheme.background)))
        IconButton(onBack, Modifier.statusBarsPadding().padding(4.dp)) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        Column(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp), content = actions)
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            if (ready && !logo.isNullOrEmpty() && !logoFailed) {
                AsyncImage(logo, title, Modifier.fillMaxWidth(0.7f).heightIn(max = 90.dp),
                    alignment = Alignment.BottomStart, contentScale = ContentScale.Fit,
                    onError = { logoFailed = true })
            } else {
                Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The names of the genre [ids] that [kids] may see, in their order. */
fun genreLine(ids: List<Int>, kids: Boolean): String =
    ids.mapNotNull { Genres.name(it, kids) }.joinToString(", ")
