/*
 * Shows a full-screen TV player for one media item, using either a WebView player that loads the
 * selected server's embed URL or a native player fed a direct stream. Each playback attempt is
 * keyed by media, server index, season, episode and a reload counter, and changing any of these
 * resets the resolved stream, the loading and error state and the native-disabled flag. A direct
 * embed URL, or a stream sniffed by the WebView, moves playback to the native surface, and a
 * native error drops back to the WebView for that attempt. WebView errors step through the servers
 * until all but one are marked failed, and then an error panel offers next server, retry and back.
 * While the screen is composed, effects keep the screen on, hide the system bars, hold audio focus
 * and apply an optional loudness boost.
 */
package com.example.tv.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color as AndroidColor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.model.DEFAULT_STREAMING_SERVERS
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.tv.GlobalFlixTvApplication
import com.example.ui.theme.ButtonBg
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PlayerReadyGreen
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.TextGray
import com.example.ui.theme.YellowGold
import kotlinx.coroutines.delay

// Desktop Chrome user agent used for direct streams.
internal const val TV_DESKTOP_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/126.0.0.0 Safari/537.36"

/**
 * Script that makes navigator.requestMediaKeySystemAccess() always reject,
 * so embedded pages never start EME key system setup.
 */
private val TV_DRM_SHIM_JS: String = """
    (function() {
      try {
        if (navigator && navigator.requestMediaKeySystemAccess) {
          navigator.requestMediaKeySystemAccess = function() {
            return Promise.reject(new DOMException('Key system not supported', 'NotSupportedError'));
          };
        }
      } catch (e) {}
    })();
""".trimIndent()

// Ad and popup hosts.
private val TV_AD_HOSTS = listOf(
    "doubleclick.net",
    "googlesyndication.com",
    "googleadservices.com",
    "popads.net",
    "popcash.net",
    "propellerads.com",
    "propu.sh",
    "adsterra.com",
    "highperformanceformat.com",
    "topcreativeformat.com",
    "profitablegatecpm.com",
    "effectivegatecpm.com",
    "monetag.com",
    "exoclick.com",
    "juicyads.com",
    "histats.com",
    "acscdn.com",
    "onclickalgo.com",
    "onclickads.net",
    "tsyndicate.com",
    "trafficjunky.com",
    "realsrv.com",
    "adtng.com",
    "bnmla.com",
)

/**
 * Embed and stream hosts of the streaming servers, treated as trusted.
 */
internal val TV_TRUSTED_HOSTS = listOf(
    "vidlink.pro",
    "vidsrc.sh",
    "vidsrc.xyz",
    "vidsrc.in",
    "vidsrc.pm",
    "vidsrc.net",
    "multiembed.mov",
    "streamingnow.mov",
    "cloudflare.com",
)

/**
 * Walks down the chain of ContextWrapper base contexts until it reaches an Activity. It returns
 * null as soon as it meets a context that is neither an Activity nor a wrapper, such as a plain
 * application context.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

/**
 * Plays one season and episode of a media item and reports progress through onProgressUpdate as
 * position, duration, season and episode. initialPositionMs is used only for the starting season
 * and episode, and only when it is over 5 s. onBack is called from the back key, the header pill
 * and the error panel.
 */
@Composable
fun TvPlayerScreen(
    media: MediaItem,
    initialSeason: Int,
    initialEpisode: Int,
    initialPositionMs: Long = 0L,
    onProgressUpdate: (Long, Long, Int, Int) -> Unit = { _, _, _, _ -> },
    onBack: () -> Unit
) {
    // Same context as the one used to clear image memory and to look up the activity and the audio
    // manager.
    val context = LocalContext.current
    val view = LocalView.current
    // Null when the context chain holds no Activity; in that case the window effect below does
    // nothing.
    val activity = remember(context) { context.findActivity() }
    // The safe cast gives null when the service is missing, and then the audio focus effect skips
    // both the request and the release.
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    // Keyed only on media id, so the server choice survives a season or episode change and goes
    // back to the first server for a new item.
    var selectedServerIndex by remember(media.id) { mutableIntStateOf(0) }
    // Values below 1 are raised to 1, so an initialSeason of 0 starts at season 1; the same rule
    // applies to the episode below.
    var currentSeason by remember(media.id, initialSeason) { mutableIntStateOf(initialSeason.coerceAtLeast(1)) }
    var currentEpisode by remember(media.id, initialEpisode) { mutableIntStateOf(initialEpisode.coerceAtLeast(1)) }
    // Incremented only by Retry. It is a remember key of the per-attempt state and is passed to
    // the WebView, so a retry starts a fresh attempt on the same server and URL.
    var reloadNonce by remember { mutableIntStateOf(0) }
    // LoudnessEnhancer gain mode, cycled from the control bar.
    var audioBoostMode by remember { mutableStateOf(TvAudioBoostMode.BOOST) }

    // Direct stream played natively; reset whenever the server, episode or
    // reload nonce changes.
    var resolvedStream by remember(media.id, selectedServerIndex, currentSeason, currentEpisode, reloadNonce) {
        mutableStateOf<ResolvedDirectStream?>(null)
    }
    // Set when native playback failed for the current attempt, forcing the
    // WebView player.
    var disableNativeForCurrentAttempt by remember(media.id, selectedServerIndex, currentSeason, currentEpisode, reloadNonce) {
        // Once true, both the direct-URL effect and the sniff callback are ignored, so this
        // attempt stays in the WebView until a key changes.
        mutableStateOf(false)
    }
    // Each attempt starts as loading. The native onReady and onBuffering callbacks or the WebView
    // onLoadingChange callback clear it.
    var playerLoading by remember(media.id, selectedServerIndex, currentSeason, currentEpisode, reloadNonce) {
        mutableStateOf(true)
    }
    // A non-null value shows the error panel, hides the controls overlay and stops the auto-hide
    // timer.
    var playerError by remember(media.id, selectedServerIndex, currentSeason, currentEpisode, reloadNonce) {
        mutableStateOf<String?>(null)
    }
    // Not keyed, so whether the controls are visible carries over from one attempt to the next.
    var showOverlay by remember { mutableStateOf(true) }
    // Its value is never read for display. Each increment only restarts the auto-hide effect, so
    // the 5.5 s countdown starts again after every interaction.
    var lastInteractionNonce by remember { mutableIntStateOf(0) }
    // Keyed on the episode but not on the server, so failures add up across server switches within
    // one episode. Keys are server indices, so marking the same server twice adds no entry.
    val failedServers = remember(media.id, currentSeason, currentEpisode) { mutableStateMapOf<Int, Boolean>() }

    // Free image memory before playback starts.
    LaunchedEffect(media.id) {
        // Runs once per media id. Changing the server or episode does not clear image memory
        // again.
        GlobalFlixTvApplication.clearImageMemoryForPlayback(context)
    }

    // Keep the display awake and collapse both bars for the entire player
    // lifecycle; they return when the user leaves the player.
    DisposableEffect(activity, view) {
        // With no activity the window is null, and every window and insets call below is skipped
        // by the safe calls.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Hidden bars can still be swiped in briefly, and they hide again on their own.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // The effect is keyed on activity and view, so the screen-on flag and the bars are
        // restored only when the player leaves composition or those objects change.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Hold audio focus while the player is shown.
    DisposableEffect(audioManager) {
        // Focus changes are ignored, so losing focus to another app does not pause or duck the
        // player.
        val listener = AudioManager.OnAudioFocusChangeListener { /* no-op */ }
        var focusReq: AudioFocusRequest? = null
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above a focus request object is built. The same object is kept so
                // that onDispose can abandon exactly that request.
                focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(listener)
                    .build()
                // Any failure is swallowed and playback goes on without audio focus.
                try { audioManager.requestAudioFocus(focusReq) } catch (_: Throwable) {}
            } else {
                @Suppress("DEPRECATION")
                try {
                    // Pre-O path: the request is tied to the listener, so the release below passes
                    // the same listener.
                    audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                } catch (_: Throwable) {}
            }
        }
        AudioFocusDisposable(audioManager, focusReq, this, listener)
    }

    // LoudnessEnhancer on audio session 0, rebuilt whenever the boost mode
    // changes.
    DisposableEffect(audioBoostMode) {
        // The gain is in millibels, as LoudnessEnhancer expects. A mode whose gain is 0 or less
        // creates no enhancer at all.
        val boostGainMb = audioBoostMode.gainMb
        var enhancer: LoudnessEnhancer? = null
        if (boostGainMb > 0) {
            try {
                // Audio session 0 attaches the effect to the global output mix rather than to one
                // player. If creating it throws, the player runs without a boost.
                enhancer = LoudnessEnhancer(0).also {
                    it.setTargetGain(audioBoostMode.gainMb)
                    it.enabled = true
                }
            } catch (_: Throwable) {}
        }
        // The effect is keyed on the mode, so a mode change first releases the old enhancer and
        // then builds the new one.
        LoudnessEnhancerDisposable(this, enhancer)
    }

    // Auto-hide the controls after 5.5 s without interaction.
    LaunchedEffect(showOverlay, lastInteractionNonce, playerLoading, playerError) {
        // The controls hide only after loading finishes with no error. Any change to the four keys
        // cancels the pending delay and restarts it, so a key press at 5 s gives another full 5.5
        // s.
        if (showOverlay && !playerLoading && playerError == null) {
            delay(5500L)
            showOverlay = false
        }
    }

    // Not keyed on reloadNonce, so a retry reloads the same URL. The WebView gets a fresh load
    // through the nonce it receives.
    val embedUrl = remember(media.id, selectedServerIndex, currentSeason, currentEpisode) {
        media.buildEmbedUrl(
            selectedServerIndex,
            currentSeason,
            currentEpisode
        )
    }

    // Direct stream URLs skip the WebView and play natively.
    LaunchedEffect(embedUrl, disableNativeForCurrentAttempt) {
        // The effect reruns when the native-disabled flag changes. Once native playback has failed
        // for this attempt, a direct URL is no longer sent to the native player.
        if (!disableNativeForCurrentAttempt && isDirectStreamUrl(embedUrl)) {
            // For a direct URL, the embed URL fills both URL arguments and the desktop user agent
            // is attached. Setting this state switches rendering to the native surface on the next
            // composition.
            resolvedStream = ResolvedDirectStream(
                embedUrl,
                embedUrl,
                TV_DESKTOP_USER_AGENT,
            )
            playerError = null
        }
    }

    // Function to switch server when current one fails
    val switchToNextServer: () -> Unit = {
        failedServers[selectedServerIndex] = true
        selectedServerIndex = (selectedServerIndex + 1) % DEFAULT_STREAMING_SERVERS.size
        resolvedStream = null // Clear so switched server re-sniffs
        disableNativeForCurrentAttempt = false
        playerError = null
        playerLoading = true
        showOverlay = true
        lastInteractionNonce++
    }

    // If the player is still loading after 20 seconds, move on to the next server
    LaunchedEffect(playerLoading, resolvedStream, selectedServerIndex, reloadNonce) {
        if (playerLoading && playerError == null) {
            delay(20000) // 20 second timeout threshold
            if (playerLoading) {
                // Trigger next server fallback
                if (selectedServerIndex < DEFAULT_STREAMING_SERVERS.size - 1) {
                    selectedServerIndex++
                    playerLoading = true
                } else {
                    playerLoading = false
                    playerError = "All playback fallback nodes are down or serving ad-blockers."
                }
            }
        }
    }

    // Ad-overlay removal script injected into the embedded players
    val adblockerScript = """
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

    // --- Hardware playback routing ---
    val usingNativeExo = resolvedStream != null && !disableNativeForCurrentAttempt

    // In native mode with the controls shown and no error, the first back press only hides the
    // controls. Any other back press, including one from the WebView or the error panel, leaves
    // the player.
    BackHandler {
        if (usingNativeExo && showOverlay && playerError == null) {
            showOverlay = false
        } else {
            onBack()
        }
    }

    // These are not keyed on the attempt. After a server switch or a fallback they keep the last
    // values the native player reported until it reports again.
    var exoIsPlaying by remember { mutableStateOf(false) }
    var exoPositionMs by remember { mutableLongStateOf(0L) }
    var exoDurationMs by remember { mutableLongStateOf(0L) }
    // Actions exposed by the native player so TV D-pad keys drive it directly.
    var exoPlayPauseAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Stays null until the native player hands over its actions. The key handler invokes it with a
    // safe call, so seek keys do nothing before then.
    var exoSeekByAction by remember { mutableStateOf<((Long) -> Unit)?>(null) }

    // Attached to the server button, the first control in the bottom row.
    val overlayFocusRequester = remember { FocusRequester() }
    // When the controls appear, park focus on their first button so the
    // D-pad never seeks under them by accident.
    LaunchedEffect(showOverlay, usingNativeExo) {
        // Applies only in native mode. With the WebView, focus stays with the web content.
        if (showOverlay && usingNativeExo) {
            try {
                // The call can throw when the overlay is still animating in and the target is not
                // yet attached. The error is swallowed, and the effect does not retry until
                // showOverlay or the playback mode changes.
                overlayFocusRequester.requestFocus()
            } catch (_: Throwable) {
                // Ignored when the focus target is not attached yet.
            }
        }
    }
    // The preview handler sees keys before focused children do, which lets it act on playback keys
    // before a focused control receives them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack)
            // Menu, info and up/down reveal the controls without consuming the
            // key. With native playback, play/pause always toggles; while the
            // controls are hidden, center/enter toggles and left/right seek 15 s.
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Only key-down is handled. Key-up events always fall through unconsumed.
                if (nativeEvent.action == KeyEvent.ACTION_DOWN) {
                    val code = nativeEvent.keyCode
                    // Any key press counts as an interaction and restarts the auto-hide countdown.
                    lastInteractionNonce++
                    // These keys show the controls and restart the timer but return false, so up
                    // and down still move focus among the controls.
                    if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO ||
                        code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                    ) {
                        showOverlay = true
                        lastInteractionNonce++
                    } else {
                        // Consumed in every native case, whether the controls are visible or not,
                        // so the play/pause key never reaches a focused button.
                        if (usingNativeExo && code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            exoPlayPauseAction?.invoke()
                            showOverlay = true
                            lastInteractionNonce++
                            return@onPreviewKeyEvent true
                        }
                        // Only while the controls are hidden. With the controls visible, center
                        // and enter reach the focused button instead.
                        if (usingNativeExo && !showOverlay &&
                            (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                        ) {
                            exoPlayPauseAction?.invoke()
                            showOverlay = true
                            lastInteractionNonce++
                            return@onPreviewKeyEvent true
                        }
                        // Seeks back 15 000 ms, and right seeks forward the same amount. Each also
                        // shows the controls, so a second press moves focus among them instead of
                        // seeking again.
                        if (usingNativeExo && !showOverlay && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            exoSeekByAction?.invoke(-15_000L)
                            showOverlay = true
                            lastInteractionNonce++
                            return@onPreviewKeyEvent true
                        }
                        if (usingNativeExo && !showOverlay && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            exoSeekByAction?.invoke(15_000L)
                            showOverlay = true
                            lastInteractionNonce++
                            return@onPreviewKeyEvent true
                        }
                    }
                }
                // Every other key, and every case above that does not return true, is left for the
                // focused children.
                false
            },
        contentAlignment = Alignment.TopStart
    ) {
        // --- Full-screen hardware playback layer ---
        val stream = resolvedStream
        // Keyed on the episode but not on the server, so switching servers still resumes. Example:
        // starting at S1E3 with 120 000 ms resumes at 120 000, moving to E4 starts at 0, and a
        // start of 4 000 ms also starts at 0.
        val resumeFromInitial = remember(media.id, currentSeason, currentEpisode) {
            currentSeason == initialSeason.coerceAtLeast(1) && currentEpisode == initialEpisode.coerceAtLeast(1) && initialPositionMs > 5000L
        }
        // The local copy lets stream be smart-cast to non-null. The native surface is shown only
        // when a stream exists and native playback has not failed for this attempt.
        if (usingNativeExo && stream != null) {
            TvExoPlayerSurface(
                stream = stream,
                initialPositionMs = if (resumeFromInitial) initialPositionMs else 0L,
                onProgressChanged = { pos, dur -> onProgressUpdate(pos, dur, currentSeason, currentEpisode) },
                onReady = { playerLoading = false; playerError = null },
                onBuffering = { playerLoading = it },
                onPlaybackStateUpdate = { playing, pos, dur ->
                    exoIsPlaying = playing
                    exoPositionMs = pos
                    exoDurationMs = dur
                },
                onBindControls = { playPause, seekBy ->
                    exoPlayPauseAction = playPause
                    exoSeekByAction = seekBy
                },
                onFallbackToWebView = { reason ->
                    Log.w(
                        "TvPlayer",
                        "Native ExoPlayer fallback to WebView: $reason",
                    )
                    disableNativeForCurrentAttempt = true
                    resolvedStream = null
                    playerLoading = true
                    playerError = null
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // WebView player; a stream it sniffs switches playback to the
            // native player.
            TvSingleWebViewPlayer(
                embedUrl,
                reloadNonce,
                !disableNativeForCurrentAttempt,
                onVideoSniffed = { captured ->
                    if (!disableNativeForCurrentAttempt && resolvedStream == null) {
                        Log.i("TvPlayer", "Switching to Native ExoPlayer: ${captured.url}")
                        resolvedStream = captured
                        playerError = null
                    }
                },
                onLoadingChange = { playerLoading = it },
                onPlaybackError = { msg ->
                    if (msg != null) {
                        // The current server is not counted yet. With four servers, failures on
                        // servers 0, 1 and 2 each switch to the next; when server 3 fails, the map
                        // holds 3 entries, 3 is at least 4 − 1, and the error panel is shown
                        // instead.
                        val allFailed = failedServers.size >= DEFAULT_STREAMING_SERVERS.size - 1
                        if (!allFailed) {
                            switchToNextServer()
                        } else {
                            playerError = msg
                            showOverlay = true
                        }
                    } else {
                        // A null message means the WebView recovered, so any shown error is
                        // cleared without a server change.
                        playerError = null
                    }
                },
                modifier = Modifier.fillMaxSize(),
                preloadedAdblockerJs = if (selectedServerIndex == 0 || selectedServerIndex == 1) "$adblockerScript\n\n" else ""
            )
        }

        // --- Native buffering indicator ---
        if (usingNativeExo && playerLoading && !exoIsPlaying && playerError == null) {
            // Shown only in native mode while the player is not playing, so a short rebuffer
            // during playback does not cover the picture.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(DeepCharcoal.copy(alpha = 0.82f), RoundedCornerShape(14.dp))
                    .border(1.dp, SubtleBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = CrimsonRed,
                        strokeWidth = 2.5.dp
                    )
                    Text(
                        text = "Buffering hardware stream…",
                        color = PureWhite,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        // --- Embed loading screen ---
        // The embed page stays hidden behind this until the WebView reveals the player.
        if (!usingNativeExo && playerLoading && playerError == null) {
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
        }

        // --- Unified Error and Retry Controls ---
        if (playerError != null) {
            // Covers the whole player. The overlay below is also hidden while an error is set, so
            // only these buttons can take focus.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PitchBlack.copy(alpha = 0.92f))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = YellowGold
                    )
                    Text(
                        text = "Unable to play stream (${playerError})",
                        color = PureWhite,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Marks the current server failed and moves to the next one, wrapping to
                        // the first after the last. It also clears the error and shows the
                        // controls again.
                        TvActionPillButton(
                            label = "Next Server",
                            onClick = switchToNextServer,
                            icon = Icons.Default.SwapHoriz,
                            emphasized = true
                        )
                        // Incrementing the nonce re-keys the per-attempt state, which clears the
                        // stream and the native-disabled flag. It does not clear failedServers.
                        TvActionPillButton(
                            label = "Retry",
                            onClick = {
                                playerError = null
                                playerLoading = true
                                reloadNonce++
                            },
                            icon = Icons.Default.Refresh
                        )
                        TvActionPillButton(
                            label = "Back",
                            onClick = onBack,
                            icon = Icons.AutoMirrored.Filled.ArrowBack
                        )
                    }
                }
            }
        }

        // --- Top Controls Overlay ---
        AnimatedVisibility(
            visible = showOverlay && playerError == null,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Header
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(DeepCharcoal, DeepCharcoal.copy(alpha = 0.85f), Color.Transparent)
                            )
                        )
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Custom Back Pill
                    Box(
                        modifier = Modifier
                            .background(ButtonBg, RoundedCornerShape(999.dp))
                            .border(1.dp, SubtleBorder, RoundedCornerShape(999.dp))
                    ) {
                        // Calls onBack directly, so unlike the back key it leaves the player even
                        // when the controls are visible.
                        TvFocusableControl(
                            onClick = onBack,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            shape = RoundedCornerShape(999.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.LightGray, modifier = Modifier.size(18.dp))
                                Text("Back", color = Color.LightGray, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Media Title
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

                // Bottom Controls Pack
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, DeepCharcoal.copy(alpha = 0.85f), DeepCharcoal)
                            )
                        )
                        .padding(horizontal = 48.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Seekbar Row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // In WebView mode this is always false, because no native state is shown
                        // there.
                        val isPlayingState = usingNativeExo && exoIsPlaying
                        Icon(
                            imageVector = if (isPlayingState) Icons.Default.PlayArrow else Icons.Default.Pause,
                            contentDescription = null,
                            tint = PureWhite,
                            modifier = Modifier.size(20.dp)
                        )

                        // The fraction of the stream played. For example, 30 000 of 120 000 ms
                        // gives 0.25. In WebView mode, or before a duration is known, the fraction
                        // is 0 and the bar is empty.
                        val progressFraction = if (usingNativeExo && exoDurationMs > 0) {
                            exoPositionMs.toFloat() / exoDurationMs.toFloat()
                        } else {
                            0f
                        }

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(6.dp)
                                .background(ButtonBg, RoundedCornerShape(999.dp))
                        ) {
                            // The fill width is the fraction of the track, so 0.25 fills a quarter
                            // of it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(progressFraction)
                                    .height(6.dp)
                                    .background(CrimsonRed, RoundedCornerShape(999.dp))
                            )
                        }

                        // In WebView mode these show the last values the native player reported,
                        // or zero if it never ran.
                        Text(text = formatTime(exoPositionMs), color = PureWhite, style = MaterialTheme.typography.labelSmall)
                        Text(text = formatTime(exoDurationMs), color = TextGray, style = MaterialTheme.typography.labelSmall)
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    // Actions Row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label is one-based, so index 0 reads "Server 1". Pressing it counts
                        // as a failure of the current server.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Server switching button
                            TvActionPillButton(
                                label = "Server ${selectedServerIndex + 1}",
                                onClick = { switchToNextServer() },
                                icon = Icons.Default.SwapHoriz,
                                emphasized = false,
                                modifier = Modifier.focusRequester(overlayFocusRequester)
                            )
                            if (media.type == MediaType.TV) {
                                TvActionPillButton(
                                    label = "Next Ep",
                                    icon = Icons.Default.SkipNext,
                                    onClick = {
                                        val season = media.seasons.find { it.seasonNumber == currentSeason }
                                        val maxEp = season?.episodeCount ?: 20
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
                            if (usingNativeExo) {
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
                                        }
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
                                            resolvedStream = null
                                            playerLoading = true
                                        }
                                    )
                                }
                            }
                        }

                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Audio boost toggle: Boost -> Max -> Off -> Boost.
                            val audioLabel = when (audioBoostMode) {
                                TvAudioBoostMode.BOOST -> "Audio: Boost"
                                TvAudioBoostMode.MAX -> "Audio: Max"
                                TvAudioBoostMode.OFF -> "Audio: Off"
                            }
                            // Each press moves the mode one step around the cycle. That reruns the
                            // loudness effect, which releases the old enhancer and builds one for
                            // the new gain.
                            TvActionPillButton(
                                label = audioLabel,
                                onClick = {
                                    audioBoostMode = when (audioBoostMode) {
                                        TvAudioBoostMode.BOOST -> TvAudioBoostMode.MAX
                                        TvAudioBoostMode.MAX -> TvAudioBoostMode.OFF
                                        TvAudioBoostMode.OFF -> TvAudioBoostMode.BOOST
                                    }
                                },
                                icon = null,
                                emphasized = false
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Wraps the screen's Compose state holders in get and set pairs that read or write their intValue,
 * longValue or value. Each caller passes the holder itself rather than a snapshot, so a write here
 * is seen by every other reader of that same holder, and Compose can recompose anything that read
 * it during composition. handleBack reads the overlay and error holders to decide whether a back
 * press only hides the overlay or leaves through onBack. reportProgress joins a playback position
 * and duration with the season and episode held at the moment of the call.
 */
// Small read and write helpers for the screen's remembered state values, plus the
// back-press and progress-reporting handlers.

private fun getSelectedServerIndex(selectedServerIndex: MutableIntState): Int = selectedServerIndex.intValue

private fun setSelectedServerIndex(selectedServerIndex: MutableIntState, value: Int) {
    selectedServerIndex.intValue = value
}

private fun getCurrentSeason(currentSeason: MutableIntState): Int = currentSeason.intValue

private fun setCurrentSeason(currentSeason: MutableIntState, value: Int) {
    currentSeason.intValue = value
}

private fun getCurrentEpisode(currentEpisode: MutableIntState): Int = currentEpisode.intValue

private fun setCurrentEpisode(currentEpisode: MutableIntState, value: Int) {
    currentEpisode.intValue = value
}

private fun getReloadNonce(reloadNonce: MutableIntState): Int = reloadNonce.intValue

private fun setReloadNonce(reloadNonce: MutableIntState, value: Int) {
    reloadNonce.intValue = value
}

private fun getAudioBoostMode(audioBoostMode: MutableState<TvAudioBoostMode>): TvAudioBoostMode = audioBoostMode.value

private fun setAudioBoostMode(audioBoostMode: MutableState<TvAudioBoostMode>, mode: TvAudioBoostMode) {
    audioBoostMode.value = mode
}

private fun getResolvedStream(resolvedStream: MutableState<ResolvedDirectStream?>): ResolvedDirectStream? = resolvedStream.value

/**
 * Passing null clears the stream, so later calls to getResolvedStream return null until a new
 * stream is set.
 */
private fun setResolvedStream(resolvedStream: MutableState<ResolvedDirectStream?>, stream: ResolvedDirectStream?) {
    resolvedStream.value = stream
}

private fun getDisableNativeForCurrentAttempt(disableNativeForCurrentAttempt: MutableState<Boolean>): Boolean = disableNativeForCurrentAttempt.value

private fun setDisableNativeForCurrentAttempt(disableNativeForCurrentAttempt: MutableState<Boolean>, value: Boolean) {
    disableNativeForCurrentAttempt.value = value
}

private fun getPlayerLoading(playerLoading: MutableState<Boolean>): Boolean = playerLoading.value

private fun setPlayerLoading(playerLoading: MutableState<Boolean>, value: Boolean) {
    playerLoading.value = value
}

private fun getPlayerError(playerError: MutableState<String?>): String? = playerError.value

private fun setPlayerError(playerError: MutableState<String?>, value: String?) {
    playerError.value = value
}

private fun getShowOverlay(showOverlay: MutableState<Boolean>): Boolean = showOverlay.value

private fun setShowOverlay(showOverlay: MutableState<Boolean>, value: Boolean) {
    showOverlay.value = value
}

private fun getLastInteractionNonce(lastInteractionNonce: MutableIntState): Int = lastInteractionNonce.intValue

private fun setLastInteractionNonce(lastInteractionNonce: MutableIntState, value: Int) {
    lastInteractionNonce.intValue = value
}

/**
 * Hides the overlay instead of leaving only in one case, when native Exo is in use, the overlay is
 * visible and there is no error. If showOverlay is true but playerError holds any message, onBack
 * runs. If usingNativeExo is false, onBack also runs.
 */
private fun handleBack(
    usingNativeExo: Boolean,
    onBack: () -> Unit,
    showOverlay: MutableState<Boolean>,
    playerError: MutableState<String?>,
) {
    // The error check comes last, so an error message never blocks onBack. It only stops the back
    // press from being used up by hiding the overlay.
    if (usingNativeExo && getShowOverlay(showOverlay) && getPlayerError(playerError) == null) {
        setShowOverlay(showOverlay, false)
    } else {
        onBack()
    }
}

/**
 * The holder stores a lambda, and this returns whichever one was stored last. Callers that invoke
 * it after setExoPlayPauseAction run the new action.
 */
private fun getExoPlayPauseAction(exoPlayPauseAction: MutableState<() -> Unit>): () -> Unit = exoPlayPauseAction.value

private fun setExoPlayPauseAction(exoPlayPauseAction: MutableState<() -> Unit>, action: () -> Unit) {
    exoPlayPauseAction.value = action
}

private fun getExoSeekByAction(exoSeekByAction: MutableState<(Long) -> Unit>): (Long) -> Unit = exoSeekByAction.value

/**
 * Replaces the seek lambda. Code that already read the old lambda through getExoSeekByAction keeps
 * calling that old one.
 */
private fun setExoSeekByAction(exoSeekByAction: MutableState<(Long) -> Unit>, action: (Long) -> Unit) {
    exoSeekByAction.value = action
}

private fun getExoIsPlaying(exoIsPlaying: MutableState<Boolean>): Boolean = exoIsPlaying.value

private fun setExoIsPlaying(exoIsPlaying: MutableState<Boolean>, value: Boolean) {
    exoIsPlaying.value = value
}

private fun getExoPositionMs(exoPositionMs: MutableLongState): Long = exoPositionMs.longValue

private fun setExoPositionMs(exoPositionMs: MutableLongState, value: Long) {
    exoPositionMs.longValue = value
}

private fun getExoDurationMs(exoDurationMs: MutableLongState): Long = exoDurationMs.longValue

private fun setExoDurationMs(exoDurationMs: MutableLongState, value: Long) {
    exoDurationMs.longValue = value
}

private fun reportProgress(
    onProgressUpdate: (Long, Long, Int, Int) -> Unit,
    currentSeason: MutableIntState,
    currentEpisode: MutableIntState,
    position: Long,
    duration: Long,
) {
    // Season and episode are read when the call runs, so progress sent after setCurrentEpisode
    // carries the new episode. For example, position 30000 and duration 60000 in season 2, episode
    // 5 give onProgressUpdate(30000, 60000, 2, 5).
    onProgressUpdate(position, duration, getCurrentSeason(currentSeason), getCurrentEpisode(currentEpisode))
}

/** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
fun formatTime(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/** True for an http(s) URL whose path, without the query, ends in .m3u8 or .mp4. */
fun isDirectStreamUrl(url: String): Boolean {
    val uri = runCatching { java.net.URI(url.trim()) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase(java.util.Locale.ROOT)
    if (scheme != "http" && scheme != "https") return false
    val path = uri.rawPath?.lowercase(java.util.Locale.ROOT).orEmpty()
    return path.endsWith(".m3u8") || path.endsWith(".mp4")
}

/** True when the host is one of TV_AD_HOSTS or a subdomain of one. */
fun isKnownTvAdHost(host: String): Boolean =
    TV_AD_HOSTS.any { host == it || host.endsWith(".$it") }

/** Stops, blanks, detaches and destroys a player WebView, ignoring a null one and any failure. */
fun safelyDestroyPlayerWebView(webView: WebView?) {
    if (webView == null) return
    runCatching { webView.stopLoading() }
    runCatching { webView.loadUrl("about:blank") }
    runCatching { (webView.parent as? ViewGroup)?.removeView(webView) }
    runCatching { webView.removeAllViews() }
    runCatching { webView.destroy() }
}

/**
 * One WebView that loads embedUrl, and loads it again when the URL or reloadNonce changes. Loading,
 * errors and sniffed direct streams are reported through the callbacks. When a page has loaded, the
 * DRM shim and preloadedAdblockerJs are run in it.
 */
@Composable
fun TvSingleWebViewPlayer(
    embedUrl: String,
    reloadNonce: Int,
    captureDirectStream: Boolean,
    onVideoSniffed: (ResolvedDirectStream) -> Unit,
    onLoadingChange: (Boolean) -> Unit,
    onPlaybackError: (String?) -> Unit,
    modifier: Modifier = Modifier,
    preloadedAdblockerJs: String = ""
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnVideoSniffed by rememberUpdatedState(onVideoSniffed)
    val currentOnLoadingChange by rememberUpdatedState(onLoadingChange)
    val currentOnPlaybackError by rememberUpdatedState(onPlaybackError)
    val script by rememberUpdatedState(TV_DRM_SHIM_JS + "\n" + preloadedAdblockerJs)
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val hasRevealed = remember(embedUrl, reloadNonce) { mutableStateOf(false) }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            WebView(viewContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                setBackgroundColor(AndroidColor.BLACK)
                webViewRef.value = this
            }
        },
        update = { webView ->
            val attempt = "$embedUrl#$reloadNonce"
            if (webView.tag != attempt) {
                webView.tag = attempt
                val onLoading: (Boolean) -> Unit = { isLoading ->
                    if (!isLoading) webViewRef.value?.evaluateJavascript(script, null)
                    currentOnLoadingChange(isLoading)
                }
                webView.webViewClient = TvSingleWebViewClient(
                    onLoading, hasRevealed, captureDirectStream, embedUrl, { currentOnVideoSniffed(it) },
                    Uri.parse(embedUrl).host.orEmpty(), { currentOnPlaybackError(it) }, webViewRef
                )
                webView.webChromeClient = TvSingleWebViewChromeClient(onLoading, hasRevealed)
                webView.loadUrl(embedUrl)
            }
        }
    )

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webViewRef.value?.onPause()
                Lifecycle.Event.ON_RESUME -> webViewRef.value?.onResume()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) { WebViewDestroyDisposable(webViewRef) }
}
