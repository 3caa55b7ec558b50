/*
 * Returns the receiver's copy with liveTopMovies set to the given items.
 */
package com.example.tv

import com.example.model.MediaItem

internal fun TvUiState.withTopRated(items: List<MediaItem>): TvUiState {
    return copy(liveTopMovies = items)
}
