/*
 * Plays a resolved direct stream on a TV screen through a Media3 ExoPlayer inside a PlayerView
 * that has no built-in controller, and provides two overlay hints for progress and channel
 * zapping. TvExoPlayerSurface builds one player per stream URL and lifecycle owner, and hands
 * play/pause and seek lambdas to the caller. It then polls the player every 500 ms to push playing
 * state, position and duration back to the caller. Listener callbacks report buffering, readiness
 * and errors, and errors are routed to onFallbackToWebView. The player is released when its effect
 * is disposed, so control lambdas bound earlier then refer to a released player.
 */
package com.example.tv.ui

import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Draws a rounded translucent bar with the title and a progress line on the left. That column
 * takes all the width left over after the remaining-time text on the right.
 */
@Composable
private fun PlayerProgressHint(
    title: String,
    progressFraction: Float,
    remainingText: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = 0.66f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                color = Color(0xFFD7E0EA),
                style = MaterialTheme.typography.labelMedium
            )
            LinearProgressIndicator(
                progress = { progressFraction.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = Color(0xFF60CFFF),
                trackColor = Color.White.copy(alpha = 0.14f)
            )
        }
        Text(
            text = remainingText,
            color = Color(0xFFF5F9FD),
            style = MaterialTheme.typography.labelValue
        )
    }
}

/**
 * Draws a pill with the label framed by left and right arrow glyphs. Unlike the progress hint it
 * does not fill the width, so its size follows the label.
 */
@Composable
private fun PlayerZapHint(
    label: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xD913456B), Color(0x9918222C))))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("◀", color = Color(0xFFC0E6FF), style = MaterialTheme.typography.labelValue)
        Text(label, color = Color.White, style = MaterialTheme.typography.labelValue)
        Text("▶", color = Color(0xFFC0E6FF), style = MaterialTheme.typography.labelValue)
    }
}

@Composable
fun TvExoPlayerSurface(
    stream: ResolvedDirectStream,
    initialPositionMs: Long = 0L,
    onProgressChanged: (Long, Long) -> Unit = { _, _ -> },
    onReady: () -> Unit,
    onBuffering: (Boolean) -> Unit,
    onPlaybackStateUpdate: (Boolean, Long, Long) -> Unit,
    onBindControls: (togglePlayPause: () -> Unit, seekBy: (Long) -> Unit) -> Unit,
    onFallbackToWebView: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val streamUrl = stream.url
    // Resets whenever the stream URL or start position changes, and is also set back to false each
    // time the listener effect runs.
    val didSeekInitialState = remember(streamUrl, initialPositionMs) { mutableStateOf(false) }

    // Keyed on the URL and on the lifecycle owner, whose change releases the player below, so a new
    // referer or user agent for the same URL reuses the existing player and its headers.
    val exoPlayer = remember(streamUrl, lifecycleOwner) {
        // Keeps 10 to 25 s of media buffered, starts playback once 2 s are buffered and needs 4 s
        // after a rebuffer. Time thresholds take precedence over byte-size limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                10_000,
                25_000,
                2_000,
                4_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val httpHeaders = mutableMapOf<String, String>()
        if (stream.referer.isNotBlank()) {
            httpHeaders["Referer"] = stream.referer
            val uri = Uri.parse(stream.referer)
            if (!uri.scheme.isNullOrBlank() && !uri.host.isNullOrBlank()) {
                val origin = "${uri.scheme}://${uri.host}" + if (uri.port != -1) ":${uri.port}" else ""
                httpHeaders["Origin"] = origin
            }
        }

        // A blank user agent falls back to a fixed desktop browser string. Redirects between http
        // and https are followed.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(
                stream.userAgent.ifBlank { TV_DESKTOP_USER_AGENT }
            )
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(12_000)
            .setDefaultRequestProperties(httpHeaders)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Setting playWhenReady and calling prepare makes loading and playback begin as soon as
        // the player is built during composition.
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                playWhenReady = true
                setMediaItem(androidx.media3.common.MediaItem.fromUri(streamUrl))
                prepare()
            }
    }

    // Runs once per player instance and is cancelled when the player changes, which also stops the
    // polling loop below.
    LaunchedEffect(exoPlayer) {
        // Both lambdas capture this player, so the caller receives fresh ones whenever the player
        // changes.
        onBindControls(
            {
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
            },
            { deltaMs ->
                val target = (exoPlayer.currentPosition + deltaMs).coerceAtLeast(0L)
                exoPlayer.seekTo(target)
            }
        )

        // Poll every 500 ms; progress is reported on every 20th tick while playing.
        var ticker = 0
        while (true) {
            val playing = exoPlayer.isPlaying
            val pos = exoPlayer.currentPosition.coerceAtLeast(0L)
            // Duration can be unknown before preparation or on live streams; such negative values
            // are reported as 0.
            val dur = exoPlayer.duration.coerceAtLeast(0L)
            onPlaybackStateUpdate(playing, pos, dur)
            // Fires on every tick while playing, not only on the first frame, so onReady is called
            // repeatedly.
            if (playing) onReady()

            ticker++
            if (playing && pos > 0L && ticker % 20 == 0) {
                onProgressChanged(pos, dur)
            }
            delay(500)
        }
    }

    DisposableEffect(exoPlayer, lifecycleOwner) {
        val listener = PlaybackListener(onReady, exoPlayer, onBuffering, initialPositionMs, onProgressChanged, didSeekInitialState, onFallbackToWebView)
        // Native playback pauses while the app is in the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause() }
        exoPlayer.addListener(listener)
        lifecycleOwner.lifecycle.addObserver(observer)
        didSeekInitialState.value = false
        // Runs when the URL or lifecycle owner changes or the composable leaves composition: the last
        // position is saved, then decoders and network resources are freed.
        PlayerDisposeResult(exoPlayer, onProgressChanged, lifecycleOwner, observer, listener)
    }

    // focusable(false) keeps the video view out of focus traversal. The built-in controller is off
    // because controls are provided through onBindControls.
    AndroidView(
        modifier = modifier.focusable(false),
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                useController = false
                player = exoPlayer
                keepScreenOn = true
                setShutterBackgroundColor(AndroidColor.BLACK)
            }
        },
        update = { view ->
            if (view.player !== exoPlayer) {
                view.player = exoPlayer
            }
        }
    )
}
