/*
 * Returns the receiver's copy with liveGenreMovies set to the given genre-to-items map.
 */
package com.example.tv

import com.example.model.MediaItem
import com.example.model.StreamingGenre

internal fun TvUiState.withMovieGenreRows(genres: Map<StreamingGenre, List<MediaItem>>): TvUiState {
    return copy(liveGenreMovies = genres)
}
