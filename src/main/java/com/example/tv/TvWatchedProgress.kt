/*
 * Pairs a MediaItem with its playback position, duration, season, episode and watch time.
 */
package com.example.tv

import com.example.model.MediaItem

data class TvWatchedProgress(
    val media: MediaItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val season: Int = 1,
    val episode: Int = 1,
    val watchedAtMs: Long = 0L
)
