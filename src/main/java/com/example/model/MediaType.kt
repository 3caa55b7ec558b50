/*
 * Movie or TV show, with the media type string TMDB uses for it.
 */
package com.example.model

enum class MediaType(val apiValue: String) {
    MOVIE("movie"),
    TV("tv");

    companion object {
        /** "tv" gives TV, anything else MOVIE. */
        fun fromApi(value: String): MediaType = if (value == TV.apiValue) TV else MOVIE
    }
}
