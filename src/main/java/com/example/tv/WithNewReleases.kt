/*
 * Returns the receiver's copy with liveNowPlayingMovies set to the given items.
 */
package com.example.tv

import com.example.model.MediaItem

internal fun TvUiState.withNewReleases(items: List<MediaItem>): TvUiState {
    return copy(liveNowPlayingMovies = items)
}
