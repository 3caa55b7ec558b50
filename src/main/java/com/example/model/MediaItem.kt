/*
 * One movie or show as the app shows it. genre is the labels of its genres joined by ", ", which
 * matchesGenre searches; posterUrl and backdropUrl are blank when there is no image.
 */
package com.example.model

data class MediaItem(
    val id: String,
    val tmdbId: Long,
    val title: String,
    val type: MediaType,
    val posterUrl: String,
    val backdropUrl: String,
    val rating: Double,
    val releaseYear: Int,
    val genre: String,
    val description: String = "",
    val streamUrl: String = "",
    val isTrending: Boolean = false,
    val isFeatured: Boolean = false,
    val seasons: List<SeasonInfo> = emptyList(),
    val localBackdropRes: Int? = null,
    val qualityBadge: String = "HD"
) {
    fun matchesGenre(genre: StreamingGenre): Boolean =
        genre == StreamingGenre.ALL || this.genre.contains(genre.label, ignoreCase = true)

    /** The embed URL of DEFAULT_STREAMING_SERVERS[serverIndex] for this movie, or this episode of the show. */
    fun buildEmbedUrl(serverIndex: Int, season: Int, episode: Int): String {
        val server = DEFAULT_STREAMING_SERVERS[serverIndex]
        val path = if (type == MediaType.TV) server.tvPath else server.moviePath
        return server.baseDomain + path.replace("{id}", tmdbId.toString())
            .replace("{s}", season.toString())
            .replace("{e}", episode.toString())
    }
}
