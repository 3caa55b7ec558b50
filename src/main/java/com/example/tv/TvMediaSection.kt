/*
 * One browse row: its items and whether the screens may ask for more of them.
 */
package com.example.tv

import com.example.model.MediaItem

data class TvMediaSection(
    val id: String,
    val title: String,
    val items: List<MediaItem>,
    val hasMore: Boolean = false
)
