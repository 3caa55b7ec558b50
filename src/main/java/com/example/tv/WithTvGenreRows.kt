/*
 * Returns a copy of the state with the per-genre TV item map replaced.
 */
package com.example.tv

import com.example.model.MediaItem
import com.example.model.StreamingGenre

internal suspend fun withTvGenreRows(
    state: TvUiState,
    map: Map<StreamingGenre, List<MediaItem>>
): TvUiState = state.copy(liveGenreTv = map)
