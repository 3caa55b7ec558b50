/*
 * The built-in preview catalog, shown before anything live arrives and when no live source answers.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo

/**
 * Every item has blank poster and backdrop URLs and no stream URL, so screens showing this catalog
 * must cope with missing images. SupabaseCatalogRepository returns this list when its table is
 * unset, unreachable or empty, tagged PREVIEW_FALLBACK.
 */
object FallbackCatalog {
    /**
     * Three items are trending and only The Lantern Keeper is featured. Only the four shows carry
     * SeasonInfo lists; for example, Skyline Patrol has seasons 1 to 3 with 12, 12 and 8 episodes.
     * Genre strings are StreamingGenre labels joined by ", ", so matchesGenre finds "Crime" in
     * "Action, Crime" and the same genre filters work on live and preview items.
     */
    val items: List<MediaItem> = listOf(
        MediaItem("local_1", 900001, "The Lantern Keeper", MediaType.MOVIE, "", "", 7.8, 2024, "Drama",
            "A lighthouse keeper on a shrinking island keeps one last light burning for a ship that never came home.",
            isTrending = true, isFeatured = true),
        MediaItem("local_2", 900002, "Iron Harbor", MediaType.MOVIE, "", "", 7.1, 2023, "Action, Crime",
            "A dock inspector uncovers a smuggling ring and has one night to get the evidence off the pier.",
            isTrending = true),
        MediaItem("local_3", 900003, "Paper Moons", MediaType.MOVIE, "", "", 6.9, 2022, "Comedy, Romance",
            "Two rival greeting-card writers are forced to share a desk for the holiday rush."),
        MediaItem("local_4", 900004, "The Quiet Floor", MediaType.MOVIE, "", "", 6.4, 2025, "Horror",
            "A night guard notices that the sixth floor of an empty office tower is never quite empty."),
        MediaItem("local_5", 900005, "Cloudberry", MediaType.MOVIE, "", "", 7.5, 2021, "Animation, Comedy",
            "A small fox sets out to find the hill where the sweetest berries grow."),
        MediaItem("local_6", 900006, "Salt and Stone", MediaType.MOVIE, "", "", 8.0, 2020, "Documentary",
            "A year with the last salt makers of a northern coast."),
        MediaItem("local_7", 900101, "Northbound", MediaType.TV, "", "", 8.2, 2023, "Drama, Crime",
            "A rural detective follows a string of thefts along the length of an old railway line.",
            isTrending = true,
            seasons = listOf(SeasonInfo(1, 6), SeasonInfo(2, 8))),
        MediaItem("local_8", 900102, "Kitchen Nights", MediaType.TV, "", "", 7.3, 2024, "Comedy",
            "The late shift of a city diner, one order at a time.",
            seasons = listOf(SeasonInfo(1, 10))),
        MediaItem("local_9", 900103, "Skyline Patrol", MediaType.TV, "", "", 7.0, 2022, "Action, Animation",
            "Young pilots guard a floating city from storms and sky pirates.",
            seasons = listOf(SeasonInfo(1, 12), SeasonInfo(2, 12), SeasonInfo(3, 8))),
        MediaItem("local_10", 900104, "Wild Rivers", MediaType.TV, "", "", 8.4, 2021, "Documentary",
            "Each episode follows one river from its source to the sea.",
            seasons = listOf(SeasonInfo(1, 5)))
    )
}
