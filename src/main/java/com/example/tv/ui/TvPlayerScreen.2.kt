/*
 * Wraps the screen's Compose state holders in get and set pairs that read or write their intValue,
 * longValue or value. Each caller passes the holder itself rather than a snapshot, so a write here
 * is seen by every other reader of that same holder, and Compose can recompose anything that read
 * it during composition. handleBack reads the overlay and error holders to decide whether a back
 * press only hides the overlay or leaves through onBack. reportProgress joins a playback position
 * and duration with the season and episode held at the moment of the call.
 */
package com.example.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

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
