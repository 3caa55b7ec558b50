/*
 * Returns a copy of the state with its watched progress list replaced.
 */
package com.example.tv

internal suspend fun withWatchedProgress(
    state: TvUiState,
    watched: List<TvWatchedProgress>
): TvUiState = state.copy(watchedProgress = watched)
