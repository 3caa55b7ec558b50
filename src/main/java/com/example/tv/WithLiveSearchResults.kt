/*
 * Returns a copy of the state with its search results replaced.
 */
package com.example.tv

import com.example.model.MediaItem

internal suspend fun withLiveSearchResults(
    state: TvUiState,
    list: List<MediaItem>
): TvUiState = state.copy(liveSearchResults = list)
