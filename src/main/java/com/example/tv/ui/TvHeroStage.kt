/*
 * The hero at the top of the browse feed: the title's backdrop fading into black on the left,
 * its title, year and genre, a short description, and Play, Details and My List pills.
 */
package com.example.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.MediaItem
import com.example.ui.components.MediaPosterImage
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.YellowGold

/**
 * The stage keeps no state. The caller says whether hero is saved and gets the item back through
 * each callback, so the My List label changes only after the caller recomposes with a new
 * isInWatchlist.
 */
@Composable
fun TvHeroStage(
    hero: MediaItem,
    isInWatchlist: Boolean,
    onPlayNow: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
) {
    // Three layers stack in draw order: the backdrop, then a gradient over the whole stage, then
    // the text column. All of them are clipped to the 12 dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(PitchBlack),
    ) {
        // Falls back to posterUrl when backdropUrl is blank. The art fills only the right 72% of
        // the width, so the left 28% shows the bare black stage.
        MediaPosterImage(
            remoteUrl = hero.backdropUrl.ifBlank { hero.posterUrl },
            localDrawableRes = hero.localBackdropRes,
            contentDescription = hero.title,
            modifier = Modifier
                .fillMaxWidth(fraction = 0.72f)
                .fillMaxHeight()
                .align(Alignment.TopEnd),
            targetWidth = 960,
            targetHeight = 540,
        )
        // The gradient is opaque black at the left edge, 90% at 35% of the width, 35% at 75%, and
        // transparent at the right edge. This keeps the text area dark while the art shows through
        // toward the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.0f to PitchBlack,
                        0.35f to PitchBlack.copy(alpha = 0.9f),
                        0.75f to PitchBlack.copy(alpha = 0.35f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )
        // The text takes the left 60% of the width, so it overlaps the art's left edge by 32% of
        // the width, where the gradient is still mostly opaque.
        Column(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.6f)
                .align(Alignment.CenterStart)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = hero.title,
                style = MaterialTheme.typography.headlineLarge,
                color = PureWhite,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // This gold line has no line limit, unlike the title (2 lines) and the description (3
            // lines).
            Text(
                text = "${hero.releaseYear} • ${hero.genre}",
                style = MaterialTheme.typography.labelLarge,
                color = YellowGold,
            )
            Text(
                text = hero.description,
                style = MaterialTheme.typography.bodyMedium,
                color = PureWhite.copy(alpha = 0.9f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Play is the only primary pill. Each pill passes hero itself to its callback and does
            // not read state again.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvActionPillButton(
                    text = "Play",
                    icon = Icons.Default.PlayArrow,
                    primary = true,
                    onClick = { onPlayNow(hero) },
                )
                TvActionPillButton(
                    text = "Details",
                    icon = Icons.Default.Info,
                    onClick = { onOpenDetails(hero) },
                )
                // Label and icon switch together: Check with "Saved to My List" when saved, Add
                // with "+ My List" otherwise. The same toggle callback runs in both states.
                TvActionPillButton(
                    text = if (isInWatchlist) "Saved to My List" else "+ My List",
                    icon = if (isInWatchlist) Icons.Default.Check else Icons.Default.Add,
                    onClick = { onToggleWatchlist(hero) },
                )
            }
        }
    }
}
