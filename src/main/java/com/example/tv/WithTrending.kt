/*
 * Returns the receiver's copy with liveTrending set to the given items.
 */
package com.example.tv

import com.example.model.MediaItem

internal fun TvUiState.withTrending(items: List<MediaItem>): TvUiState {
    return copy(liveTrending = items)
}
