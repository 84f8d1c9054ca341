/*
 * The art the screens show: Art (an image from the TV's `/a?u=`, or the phone's saved copy of a
 * downloaded title's), HeroArt (a backdrop cropped round its saved frame position) and TitleLogo
 * (a title's logo, dark logos lightened, that falls back to the given text title when it fails).
 */
package com.example.beam.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transform.Transformation
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Downloads

/**
 * The request for the image at [url]: the saved copy when there is one, else through the TV.
 * Null for no url, or for no saved copy and no TV.
 */
internal fun artRequest(ctx: Context, url: String, vararg transformations: Transformation): ImageRequest? {
    if (url.isBlank()) return null
    val saved = Downloads.savedArt(url)
    val base = BeamStore.base
    if (saved == null && base.isEmpty()) return null
    return ImageRequest.Builder(ctx).data(saved ?: "$base/a?u=${Uri.encode(url)}")
        .transformations(*transformations).build()
}

/** The image at [url] cropped to [modifier], over a plain surface that shows while it loads or when there is none. */
@Composable
fun Art(url: String, contentDescription: String?, modifier: Modifier, alignment: Alignment = Alignment.Center) {
    val ctx = LocalContext.current
    val request = remember(url) { artRequest(ctx, url) }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (request != null) {
            AsyncImage(request, contentDescription, Modifier.matchParentSize(), alignment = alignment, contentScale = ContentScale.Crop)
        }
    }
}

/**
 * A backdrop filling [modifier], cropped round the frame position saved for it (a `frame:`
 * preference, from -1 at the top to 1 at the bottom), or round its middle when none is saved.
 */
@Composable
fun HeroArt(art: String, onFrame: () -> Float?, modifier: Modifier) {
    Art(art, null, modifier, BiasAlignment(0f, onFrame() ?: 0f))
}

/**
 * The logo at [url], fitted to [modifier] at [alignment], near-black logos lightened
 * (LightenDarkLogo). Until it loads nothing shows; when it fails, [fallback] shows instead.
 */
@Composable
fun TitleLogo(url: String, title: String, modifier: Modifier, alignment: Alignment = Alignment.BottomStart, fallback: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val failed = remember(url) { mutableStateOf(false) }
    val request = remember(url) { artRequest(ctx, url, LightenDarkLogo.INSTANCE) }
    if (request == null || failed.value) {
        fallback()
    } else {
        AsyncImage(request, title, modifier, alignment = alignment, contentScale = ContentScale.Fit, onError = TitleLogoCallbacks(failed))
    }
}
