/*
 * The live TMDB rows and genre rows of one fetch. mergedAll is every item once, by id, in row order.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.StreamingGenre

data class TmdbCatalogBundle(
    val trending: List<MediaItem> = emptyList(),
    val popularMovies: List<MediaItem> = emptyList(),
    val nowPlayingMovies: List<MediaItem> = emptyList(),
    val topRatedMovies: List<MediaItem> = emptyList(),
    val popularTv: List<MediaItem> = emptyList(),
    val topRatedTv: List<MediaItem> = emptyList(),
    val genreMovies: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val genreTv: Map<StreamingGenre, List<MediaItem>> = emptyMap()
) {
    val mergedAll: List<MediaItem>
        get() = (trending + popularMovies + nowPlayingMovies + topRatedMovies + popularTv + topRatedTv +
            genreMovies.values.flatten() + genreTv.values.flatten()).distinctBy { it.id }
}
