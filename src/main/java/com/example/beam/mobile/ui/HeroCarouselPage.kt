/*
 * Draws one page of a hero carousel pager. The page index wraps onto the pick list, and the art
 * and logo come from the loaded detail when there is one, otherwise from the pick's own fields.
 * The page stacks three layers: a parallax backdrop, a gradient scrim, and a bottom column with
 * label, title or logo, subtitle, progress and buttons. Tapping the page or Info calls onInfo, and
 * Play calls onPlay.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Detail

/**
 * n must be positive and no larger than picks.size, because the page index is reduced modulo n and
 * then used to index picks.
 */
private class HeroCarouselPage(
    private val picks: List<HeroPick>,
    private val n: Int,
    private val onInfo: (HeroPick) -> Unit,
    private val details: State<Map<String, Detail>>,
    private val kids: Boolean,
    private val bg: Color,
    private val frames: State<Map<String, Float>>,
    private val pager: PagerState,
    private val scrollOffset: () -> Float,
    private val wide: Boolean,
    private val onPlay: (HeroPick) -> Unit
) {
    @Composable
    fun invoke(
        scope: PagerScope,
        page: Int
    ) {
        // The pager can hold more pages than picks; for example, with n = 3, page 7 shows
        // picks[1].
        val pick = picks[page % n]
        // The value is null until a detail exists for this key; reading details.value here
        // recomposes the page when the map changes.
        val d = details.value[pick.detailKey]
        // Detail backdrop, then the pick's own backdrop, then its poster
        val art = d?.backdrop.orEmpty().ifEmpty { pick.backdrop }.ifEmpty { pick.poster }
        // The pick's logo is used when the detail is null, when its logo is null, or when its logo
        // is empty.
        val logoUrl = d?.logo?.ifEmpty { pick.logo } ?: pick.logo
        // clipToBounds stops the shifted backdrop from drawing into neighbouring pages.
        Box(Modifier.fillMaxSize().clipToBounds().clickable(onClick = {
            onInfo(pick)
        }), contentAlignment = Alignment.TopStart) {
            // Kids mode renders the art offscreen and clips it to an inset rectangle in pixels,
            // not dp. On a 1080x600 page, the visible art spans x 10..1070 and y 10..584.
            Box(Modifier.fillMaxSize().then(if (kids) Modifier.graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            }.drawWithContent {
                clipRect(10.0f, 10.0f, (size.width - 10.0f), (size.height - 16.0f)) {
                    this@drawWithContent.drawContent()
                }
            } else Modifier), contentAlignment = Alignment.TopStart) {
                // onFrame reads frames.value only when HeroArt invokes it, not during this
                // composition.
                HeroArt(art = art, onFrame = { frames.value[art] }, modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The art moves by half the page width per page of distance and by half the
                    // list scroll. For currentPage 2, fraction 0.3, page 3 and width 1000,
                    // pageOffset is -0.7 and translationX is -350.
                    val pageOffset = (pager.currentPage - page) + pager.currentPageOffsetFraction
                    translationX = pageOffset * size.width * 0.5f
                    translationY = scrollOffset() * 0.5f
                })
            }
            // The top fades from black at alpha 170 to clear by 22% of the height. The bottom
            // fades to bg so the text column sits on the screen colour, except in kids mode where
            // it stays clear.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.0f to Color(red = 0, green = 0, blue = 0, alpha = 170), 0.22f to Color.Transparent, 0.5f to Color.Transparent, 1.0f to (if (kids) Color.Transparent else bg), endY = Float.POSITIVE_INFINITY)))
            Column(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = (if (n > 1) 30.dp else 16.dp)),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
            {
                Text(text = pick.label.uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                val titleFallback: @Composable (() -> Unit) = { Text(text = pick.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                // With no art, the text title is shown. When the poster stands in for art, neither
                // title nor logo is shown. Otherwise the logo is used when present, and the text
                // title is its load fallback.
                if (art.isEmpty()) titleFallback() else if (art == pick.poster) {
                }
                else if (logoUrl.isNotEmpty()) TitleLogo(url = logoUrl, title = pick.title, modifier = Modifier.fillMaxWidth(0.75f).height(if (wide) 96.dp else 80.dp), fallback = titleFallback) else titleFallback()
                if (pick.subtitle.isNotEmpty()) Text(text = pick.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The strip is shown only for 1 to 99, so 0 and 100 show none.
                if (pick.progress in 1..99) ProgressStrip(progress = pick.progress, modifier = Modifier.padding(top = 10.dp).width(180.dp).clip(RoundedCornerShape(2.dp)))
                Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = {
                        onPlay(pick)
                    }) {
                        // Any progress above 0, including 100, shows Resume.
                        Text(if (pick.progress > 0) "Resume" else "Play")
                    }
                    // Info is hidden in kids mode and when detailKey is empty, though tapping the
                    // page still calls onInfo.
                    if (!kids && pick.detailKey.isNotEmpty()) {
                        FilledTonalButton(onClick = {
                            onInfo(pick)
                        }) {
                            Text("Info")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The hero: a page per pick, endless (the pager moves to a far page showing the same pick), moving
 * on every 7 s while no finger holds it, with a dot per pick and, top right, refresh or its
 * spinner. [scrollOffset] is the list's scroll, for the backdrop's parallax.
 */
@Composable
fun HeroCarousel(
    picks: List<HeroPick>,
    kids: Boolean,
    refreshing: Boolean,
    scrollOffset: () -> Float,
    onPlay: (HeroPick) -> Unit,
    onInfo: (HeroPick) -> Unit,
) {
    val n = picks.size
    val pager = rememberPagerState { if (n > 1) 10_000 else n }
    val dragged = pager.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(n) { heroCarouselScroll(n, pager) }
    LaunchedEffect(n, pager.settledPage, dragged.value) { heroCarouselAutoPlay(n, pager, dragged) }
    val details = BeamStore.details.collectAsState()
    val frames = BeamStore.heroFrames.collectAsState()
    val wide = isWide()
    val page = HeroCarouselPage(picks, n, onInfo, details, kids, MaterialTheme.colorScheme.background, frames, pager, scrollOffset, wide, onPlay)
    Box(Modifier.fillMaxWidth().height(if (wide) 480.dp else 440.dp)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { p -> page.invoke(this, p) }
        if (n > 1) {
            Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in 0 until n) {
                    val on = pager.currentPage % n == i
                    Box(Modifier.size(if (on) 8.dp else 6.dp).clip(CircleShape).background(if (on) Color.White else Color.White.copy(alpha = 0.45f)))
                }
            }
        }
        Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
            if (refreshing) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = { BeamStore.refresh() }, content = HomeScreenLabels.refreshIcon)
            }
        }
    }
}
