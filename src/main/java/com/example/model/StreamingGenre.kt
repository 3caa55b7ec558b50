/*
 * The genres of the browse chips and genre rows, with their TMDB genre ids for movies and for TV
 * (null where TMDB has no such TV genre). ALL means no filter.
 */
package com.example.model

enum class StreamingGenre(val label: String, val movieGenreId: Int?, val tvGenreId: Int?) {
    ALL("All", null, null),
    ACTION("Action", 28, 10759),
    COMEDY("Comedy", 35, 35),
    DRAMA("Drama", 18, 18),
    CRIME("Crime", 80, 80),
    ANIMATION("Animation", 16, 16),
    HORROR("Horror", 27, null),
    ROMANCE("Romance", 10749, null),
    DOCUMENTARY("Documentary", 99, 99);

    fun genreId(type: MediaType): Int? = if (type == MediaType.TV) tvGenreId else movieGenreId
}
