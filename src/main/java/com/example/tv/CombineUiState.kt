/*
 * Builds a new TvUiState from the current items, tab, genre, search query and watchlist ids.
 */
package com.example.tv

import com.example.model.MediaItem
import com.example.model.StreamingGenre

internal suspend fun combineUiState(
    items: List<MediaItem>,
    tab: TvNavTab,
    genre: StreamingGenre,
    query: String,
    watchlistIds: Set<String>,
): TvUiState {
    // Fields not passed here keep whatever defaults TvUiState declares.
    return TvUiState(
        allMedia = items,
        selectedTab = tab,
        selectedGenre = genre,
        searchQuery = query,
        watchlistIds = watchlistIds,
    )
}
