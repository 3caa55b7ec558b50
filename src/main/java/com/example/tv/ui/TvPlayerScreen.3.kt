package com.example.tv.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.example.model.DEFAULT_STREAMING_SERVERS
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PlayerReadyGreen
import com.example.ui.theme.PureWhite
import com.example.ui.theme.YellowGold
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

@OptIn(ExperimentalTvMaterial3Api::class, androidx.media3.common.util.UnstableApi::class)
@Composable
fun TvPlayerScreen(
    media: MediaItem,
    isFavorite: Boolean,
    prefs: TvPreferencesManager,
    onBack: () -> Unit,
    onWatchStatusUpdated: (String, String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // App states
    var currentSeason by remember { mutableIntStateOf(1) }
    var currentEpisode by remember { mutableIntStateOf(1) }

    var isResolvingStream by remember { mutableStateOf(true) }
    var resolutionError by remember { mutableStateOf<String?>(null) }
    var resolvedStreamUrl by remember { mutableStateOf<String?>(null) }
    var selectedServerIndex by remember { mutableIntStateOf(0) }
    var playerLoading by remember { mutableStateOf(true) }

    // Playback control states
    var audioBoostMode by remember { mutableStateOf(TvAudioBoostMode.OFF) }
    var overlayVisible by remember { mutableStateOf(true) }
    var lastInteractionNonce by remember { mutableIntStateOf(0) }
    var disableNativeForCurrentAttempt by remember { mutableStateOf(false) }

    // Native ExoPlayer state handles
    var nativeExoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    var exoDurationMs by remember { mutableLongStateOf(0L) }
    var exoPositionMs by remember { mutableLongStateOf(0L) }
    var exoIsPlaying by remember { mutableStateOf(true) }
    var exoSeekByAction by remember { mutableStateOf<((Long) -> Unit)?>(null) }
    var exoPlayPauseAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    val overlayFocusRequester = remember { FocusRequester() }

    LaunchedEffect(media.id) {
        currentSeason = 1
        currentEpisode = 1
        selectedServerIndex = 0
        resolutionError = null
        resolvedStreamUrl = null
        playerLoading = true
        audioBoostMode = TvAudioBoostMode.OFF
        disableNativeForCurrentAttempt = false
    }

    // Add to history when the media is opened
    LaunchedEffect(media.id) {
        prefs.addToHistory(
            TvContentHistoryItem(
                mediaId = media.id,
                title = media.title,
                posterPath = media.posterPath,
                mediaType = if (media.type == MediaType.MOVIE) "movie" else "tv",
                timestamp = System.currentTimeMillis(),
                watchProgress = 0f
            )
        )
    }

    // Auto-hide overlays after 5 seconds of user inactivity
    LaunchedEffect(lastInteractionNonce) {
        overlayVisible = true
        delay(5000)
        overlayVisible = false
    }

    // Resolve stream URL on media selection or season/episode navigation
    LaunchedEffect(media.id, currentSeason, currentEpisode) {
        isResolvingStream = true
        resolutionError = null
        val resolver = TmdbStreamResolverService()
        val result = resolver.resolveStream(
            mediaId = media.id,
            mediaType = media.type,
            season = currentSeason,
            episode = currentEpisode,
            sourceServer = DEFAULT_STREAMING_SERVERS[0].id
        )
        if (result.isSuccess) {
            resolvedStreamUrl = result.getOrNull()!!.streamUrl
        } else {
            resolutionError = result.exceptionOrNull()?.message ?: "Failed to resolve encrypted stream."
            resolvedStreamUrl = null
        }
        isResolvingStream = false
        disableNativeForCurrentAttempt = false
    }

    // If the player is still loading after 20 seconds, move on to the next server
    LaunchedEffect(playerLoading, resolvedStreamUrl, selectedServerIndex) {
        if (playerLoading && !isResolvingStream) {
            delay(20000) // 20 second timeout threshold
            if (playerLoading) {
                // Trigger next server fallback
                if (selectedServerIndex < DEFAULT_STREAMING_SERVERS.size - 1) {
                    selectedServerIndex++
                    playerLoading = true
                } else {
                    playerLoading = false
                    resolutionError = "All playback fallback nodes are down or serving ad-blockers."
                }
            }
        }
    }

    // Function to switch servers manually
    val switchToNextServer: () -> Unit = {
        if (selectedServerIndex < DEFAULT_STREAMING_SERVERS.size - 1) {
            selectedServerIndex++
        } else {
            selectedServerIndex = 0
        }
        playerLoading = true
        lastInteractionNonce++
    }

    // Ad-overlay removal script injected into the embedded players
    val jellyDuckBvScript = """
        (function() {
            function clearOverlays() {
                var badSelectors = ['#jd_overlay', '.ad_overlay', '#adframe', '[id^="ad-"]', '[class*="ad_"]', '#vidembed-dl-ad', 'a[href^="http://snooplesmoth.com"]'];
                for (var i = 0; i < badSelectors.length; i++) {
                    var els = document.querySelectorAll(badSelectors[i]);
                    for (var j = 0; j < els.length; j++) {
                        els[j].style.setProperty('display', 'none', 'important');
                        els[j].style.setProperty('visibility', 'hidden', 'important');
                        els[j].style.setProperty('z-index', '-1', 'important');
                        els[j].innerHTML = "";
                        try { els[j].remove(); } catch (e) {}
                    }
                }
                // Disable click hijackers mapping ad redirects
                var evt = document.createEvent('MouseEvents');
                evt.initEvent('click', true, true);
                document.dispatchEvent(evt);
            }
            setInterval(clearOverlays, 800);
            clearOverlays();
        })();
    """.trimIndent()

    // Direct HLS/MP4 streams play natively unless native playback was disabled for this attempt
    val usingNativeExo = resolvedStreamUrl != null && (resolvedStreamUrl!!.contains(".m3u8") || resolvedStreamUrl!!.contains(".mp4")) && !disableNativeForCurrentAttempt

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack)
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown) {
                    lastInteractionNonce++
                }
                false
            }
    ) {
        if (isResolvingStream) {
            // Loading state
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF050505)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    color = CrimsonRed,
                    strokeWidth = 4.dp,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = "Resolving multi-server encrypted mirror streaming links...",
                    color = PureWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Intercepting VidSrc custom encoders on Jellyfin & Plex server Node 0...",
                    color = MutedSilver,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        } else if (resolutionError != null) {
            // Stream resolution error layout
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF050505))
                    .padding(48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Stream DNS Resolve Error",
                    style = MaterialTheme.typography.headlineLarge,
                    color = CrimsonRed
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = resolutionError!!,
                    color = PureWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(24.dp))
                Button(
                    onClick = switchToNextServer,
                    colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed, contentColor = PureWhite)
                ) {
                    Text("Switch to Next Mirror Server")
                }
            }
        } else if (usingNativeExo) {
            // Native ExoPlayer playback
            Box(modifier = Modifier.fillMaxSize()) {
                AndroidView(
                    factory = { ctx ->
                        val httpFactory = DefaultHttpDataSource.Factory()
                            .setUserAgent(com.example.model.MAGIC_USER_AGENT)
                            .setDefaultRequestProperties(mapOf("Referer" to DEFAULT_STREAMING_SERVERS[selectedServerIndex].baseDomain + "/"))

                        val dataSourceFactory = DefaultDataSource.Factory(ctx, httpFactory)

                        val player = ExoPlayer.Builder(ctx)
                            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                            .build()

                        // Application Boost mode adjustments
                        val gain = when (audioBoostMode) {
                            TvAudioBoostMode.OFF -> 1.0f
                            TvAudioBoostMode.BOOST_25 -> 1.25f
                            TvAudioBoostMode.BOOST_50 -> 1.50f
                            TvAudioBoostMode.BOOST_100 -> 1.96f
                        }
                        player.volume = gain.coerceIn(0f, 1f)

                        val mediaItem = androidx.media3.common.MediaItem.fromUri(Uri.parse(resolvedStreamUrl))
                        player.setMediaItem(mediaItem)
                        player.prepare()
                        player.playWhenReady = true

                        // wire state
                        nativeExoPlayer = player
                        exoIsPlaying = true

                        exoSeekByAction = { delta ->
                            val newPos = min(player.duration, max(0, player.currentPosition + delta))
                            player.seekTo(newPos)
                            lastInteractionNonce++
                        }

                        exoPlayPauseAction = {
                            if (player.isPlaying) {
                                player.pause()
                                exoIsPlaying = false
                            } else {
                                player.play()
                                exoIsPlaying = true
                            }
                            lastInteractionNonce++
                        }

                        player.addListener(object : Player.Listener {
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackState == Player.STATE_READY) {
                                    playerLoading = false
                                } else if (playbackState == Player.STATE_BUFFERING) {
                                    playerLoading = true
                                }
                            }

                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                exoIsPlaying = isPlaying
                            }

                            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                                // If native playback engine fails, gracefully trigger embed fallback
                                disableNativeForCurrentAttempt = true
                                resolvedStreamUrl = null
                            }
                        })

                        PlayerView(ctx).apply {
                            this.player = player
                            useController = false // Hide the default controls; the Compose overlay provides them
                            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                            setShutterBackgroundColor(0xFF000000.toInt())
                        }
                    },
                    update = { v ->
                        val gain = when (audioBoostMode) {
                            TvAudioBoostMode.OFF -> 1.0f
                            TvAudioBoostMode.BOOST_25 -> 1.25f
                            TvAudioBoostMode.BOOST_50 -> 1.50f
                            TvAudioBoostMode.BOOST_100 -> 1.96f
                        }
                        v.player?.volume = gain.coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Tracking current playback position and metrics
                LaunchedEffect(nativeExoPlayer, overlayVisible) {
                    while (true) {
                        nativeExoPlayer?.let {
                            exoDurationMs = max(0L, it.duration)
                            exoPositionMs = max(0L, it.currentPosition)
                        }
                        delay(400)
                    }
                }

                // Interactive TV Player control overlays
                AnimatedVisibility(
                    visible = overlayVisible,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier.fillMaxSize()
                ) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Top Header Control Bar
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.TopCenter)
                                .background(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(PitchBlack.copy(alpha = 0.92f), Color.Transparent)
                                    )
                                )
                                .padding(horizontal = 28.dp, vertical = 18.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TvActionPillButton(
                                    label = "Back",
                                    onClick = onBack,
                                    icon = Icons.AutoMirrored.Filled.ArrowBack
                                )
                                Column {
                                    Text(
                                        text = if (media.type == MediaType.TV) "${media.title} • S$currentSeason E$currentEpisode" else media.title,
                                        style = MaterialTheme.typography.titleLarge,
                                        color = PureWhite,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // Playback player technology display
                                        Box(
                                            modifier = Modifier
                                                .background(
                                                    color = if (usingNativeExo) PlayerReadyGreen else ElevatedCharcoal,
                                                    shape = RoundedCornerShape(4.dp)
                                                )
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            Text(
                                                text = if (usingNativeExo) "NATIVE EXOPLAYER" else "EMBED MODE",
                                                color = if (usingNativeExo) PitchBlack else YellowGold,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                        Text(
                                            text = "${DEFAULT_STREAMING_SERVERS[selectedServerIndex].label} • ${DEFAULT_STREAMING_SERVERS[selectedServerIndex].qualityBadge}",
                                            color = MutedSilver,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    }
                                }
                            }

                            // Volume gain & server settings
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TvActionPillButton(
                                    label = audioBoostMode.label,
                                    icon = if (audioBoostMode == TvAudioBoostMode.OFF) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                                    onClick = {
                                        audioBoostMode = audioBoostMode.next()
                                        lastInteractionNonce++
                                    }
                                )
                                TvActionPillButton(
                                    label = "Next Server",
                                    icon = Icons.Default.SwapHoriz,
                                    onClick = switchToNextServer
                                )
                                if (media.type == MediaType.TV) {
                                    TvActionPillButton(
                                        label = "Next Ep",
                                        icon = Icons.Default.SkipNext,
                                        onClick = {
                                            val s = media.seasons.find { it.seasonNumber == currentSeason }
                                            val maxEp = s?.episodeCount ?: 20
                                            if (currentEpisode < maxEp) {
                                                currentEpisode++
                                            } else {
                                                currentSeason++
                                                currentEpisode = 1
                                            }
                                            playerLoading = true
                                            lastInteractionNonce++
                                        }
                                    )
                                }
                            }
                        }

                        // Progress and transport controls for native playback
                        if (usingNativeExo) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.BottomCenter)
                                    .background(
                                        brush = Brush.verticalGradient(
                                            colors = listOf(Color.Transparent, PitchBlack.copy(alpha = 0.94f))
                                        )
                                    )
                                    .padding(horizontal = 28.dp, vertical = 18.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Playback progress
                                val progress = if (exoDurationMs > 0L) (exoPositionMs.toFloat() / exoDurationMs).coerceIn(0f, 1f) else 0f
                                LinearProgressIndicator(
                                    progress = { progress },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(6.dp),
                                    color = CrimsonRed,
                                    trackColor = DeepCharcoal
                                )

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        TvActionPillButton(
                                            label = "-15s",
                                            icon = Icons.Default.FastRewind,
                                            onClick = {
                                                exoSeekByAction?.invoke(-15000L)
                                                lastInteractionNonce++
                                            }
                                        )
                                        TvActionPillButton(
                                            label = if (exoIsPlaying) "Pause" else "Play",
                                            icon = if (exoIsPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                            onClick = {
                                                exoPlayPauseAction?.invoke()
                                                lastInteractionNonce++
                                            },
                                            isFocused = true,
                                            modifier = Modifier.focusRequester(overlayFocusRequester)
                                        )
                                        TvActionPillButton(
                                            label = "+15s",
                                            icon = Icons.Default.FastForward,
                                            onClick = {
                                                exoSeekByAction?.invoke(15000L)
                                                lastInteractionNonce++
                                            }
                                        )
                                        TvActionPillButton(
                                            label = "Embed Fallback",
                                            icon = Icons.Default.Refresh,
                                            onClick = {
                                                disableNativeForCurrentAttempt = true
                                                resolvedStreamUrl = null
                                                playerLoading = true
                                            }
                                        )
                                    }

                                    Text(
                                        text = "${formatTimeMs(exoPositionMs)} / ${formatTimeMs(exoDurationMs)}",
                                        color = PureWhite,
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Embedded WebView player
            Box(modifier = Modifier.fillMaxSize()) {
                val paramsBase = "?server=${selectedServerIndex}&boost=${audioBoostMode.gainValue}&bv=true"
                val src = media.embedPlayerSrc(currentSeason, currentEpisode)

                // Servers 0 and 1 get the ad-overlay removal script
                val activeJs = if (selectedServerIndex == 0 || selectedServerIndex == 1) {
                    "$jellyDuckBvScript\n\n"
                } else {
                    ""
                }

                WebViewPlayerScreen(
                    mediaId = media.id,
                    title = media.title,
                    posterUrl = media.posterPath ?: "",
                    mediaType = if (media.type == MediaType.MOVIE) "movie" else "tv",
                    embedUrl = src,
                    isFavorite = isFavorite,
                    onToggleFavorite = { _, _, _, _ -> },
                    onBackClick = onBack,
                    preloadedAdblockerJs = activeJs,
                    initialSeason = currentSeason,
                    initialEpisode = currentEpisode,
                    onSeasonEpisodeChanged = { s, e ->
                        currentSeason = s
                        currentEpisode = e
                        playerLoading = true
                        lastInteractionNonce++
                    },
                    isAndroidTv = true,
                    onServerSwitcherChanged = { idx ->
                        if (idx >= 0 && idx < DEFAULT_STREAMING_SERVERS.size) {
                            selectedServerIndex = idx
                        }
                        playerLoading = true
                        lastInteractionNonce++
                    },
                    initialServerIndex = selectedServerIndex,
                    initialAudioBoost = audioBoostMode.gainValue,
                    initialBvEnabled = true,
                    onAudioSettingsChanged = { boost, bv ->
                        audioBoostMode = when (boost) {
                            25 -> TvAudioBoostMode.BOOST_25
                            50 -> TvAudioBoostMode.BOOST_50
                            100 -> TvAudioBoostMode.BOOST_100
                            else -> TvAudioBoostMode.OFF
                        }
                        lastInteractionNonce++
                    }
                )
            }
        }
    }
}
