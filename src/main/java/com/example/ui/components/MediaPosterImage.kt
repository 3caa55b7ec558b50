/*
 * Draws a title's art: the remote image when there is a URL, else the local drawable when one is
 * given. The title stays on a plain box underneath, so it shows while loading, after a failed load
 * and when there is no art at all.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver

@Composable
fun MediaPosterImage(
    remoteUrl: String,
    localDrawableRes: Int?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    targetWidth: Int,
    targetHeight: Int,
) {
    Box(modifier = modifier.background(ElevatedCharcoal), contentAlignment = Alignment.Center) {
        Text(
            text = contentDescription,
            style = MaterialTheme.typography.titleMedium,
            color = MutedSilver,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(12.dp),
        )
        if (remoteUrl.isNotBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(remoteUrl)
                    .size(targetWidth, targetHeight)
                    .crossfade(true)
                    .build(),
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        } else if (localDrawableRes != null) {
            Image(
                painter = painterResource(localDrawableRes),
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
