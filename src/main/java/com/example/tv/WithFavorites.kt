/*
 * Returns the receiver's copy with favorites set to the given items.
 */
package com.example.tv

import com.example.model.MediaItem

internal fun TvUiState.withFavorites(items: List<MediaItem>): TvUiState {
    return copy(favorites = items)
}
