/*
 * DownloadArt: a download's poster, the copy saved on the phone when there is one (so it shows
 * offline), else its URL, cropped into rounded corners over a plain placeholder.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads

/** The poster of [d] (Downloads.savedArt, else the URL) in [modifier]'s size, [corner] rounded. */
@Composable
fun DownloadArt(d: Download, modifier: Modifier, corner: Dp = 6.dp) {
    AsyncImage(
        Downloads.savedArt(d.poster) ?: d.poster, null,
        modifier.clip(RoundedCornerShape(corner)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}
