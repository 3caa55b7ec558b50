/*
 * The embed servers the player rotates through. Each path pattern takes {id} (the TMDB id) and,
 * for episodes, {s} and {e}.
 */
package com.example.model

data class StreamingServer(
    val id: String,
    val label: String,
    val baseDomain: String,
    val qualityBadge: String,
    val moviePath: String,
    val tvPath: String
)

val DEFAULT_STREAMING_SERVERS = listOf(
    StreamingServer("alpha", "Alpha", "https://alpha-embed.example", "1080p", "/embed/movie/{id}", "/embed/tv/{id}/{s}/{e}"),
    StreamingServer("bravo", "Bravo", "https://bravo-embed.example", "HD", "/movie/{id}", "/tv/{id}/{s}-{e}"),
    StreamingServer("charlie", "Charlie", "https://charlie-embed.example", "720p", "/e/?tmdb={id}&type=movie", "/e/?tmdb={id}&type=tv&s={s}&e={e}"),
    StreamingServer("delta", "Delta", "https://delta-embed.example", "Auto", "/player/movie/{id}", "/player/tv/{id}?season={s}&episode={e}"),
)
