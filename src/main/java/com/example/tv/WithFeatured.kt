/*
 * Returns a copy of the state with its featured items replaced.
 */
package com.example.tv

import com.example.model.MediaItem

internal suspend fun withFeatured(
    state: TvUiState,
    list: List<MediaItem>
): TvUiState = state.copy(featured = list)
