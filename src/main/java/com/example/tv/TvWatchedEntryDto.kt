/*
 * Flat JSON form of a watched title plus its playback progress and episode.
 */
package com.example.tv

import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter, so JSON lacking a defaulted field takes its default.
 */
@JsonClass(generateAdapter = true)
data class TvWatchedEntryDto(
    val id: String,
    val tmdbId: Long,
    val title: String,
    val mediaType: String,
    val posterUrl: String,
    val backdropUrl: String,
    val rating: Double,
    val releaseYear: Int,
    val genre: String,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val season: Int = 1,
    val episode: Int = 1,
    val watchedAtMs: Long = 0L
)
