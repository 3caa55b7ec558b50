/*
 * Returns the receiver's copy with continueWatching set to the given items.
 */
package com.example.tv

import com.example.model.MediaItem

internal fun TvUiState.withContinueWatching(items: List<MediaItem>): TvUiState {
    return copy(continueWatching = items)
}
