/*
 * Reads TMDB's web API v3 with the settings of ApiConfig. The live catalog is fetched in two
 * steps: page 1 of trending and the five endpoint rows (handed to onPhase1), then page 2 of each
 * and page 1 of every genre row for movies and TV. The paging, search and season calls give an
 * empty list when a request fails.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.model.StreamingGenre
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * The only state is the fixed row list. Every request reads ApiConfig again, so a changed system
 * property takes effect on the next call.
 */
class TmdbRepository {

    /** Trending first, then the endpoint rows in the order of TmdbCatalogBundle's fields. */
    private val rows = listOf(
        "/trending/all/week" to null,
        "/movie/popular" to MediaType.MOVIE,
        "/movie/now_playing" to MediaType.MOVIE,
        "/movie/top_rated" to MediaType.MOVIE,
        "/tv/popular" to MediaType.TV,
        "/tv/top_rated" to MediaType.TV
    )

    /**
     * A blank or whitespace-only key counts as unset. fetchLiveCatalog then fails at once, and
     * orEmpty returns empty lists without sending a request.
     */
    fun isConfigured(): Boolean = ApiConfig.tmdbApiKey.isNotBlank()

    /**
     * onPhase1 is called after the first withContext returns, so it runs on the caller's context.
     * It receives only the six page-1 rows and empty genre maps, before the slower second phase
     * starts.
     */
    suspend fun fetchLiveCatalog(onPhase1: (TmdbCatalogBundle) -> Unit): TmdbFetchResult {
        if (!isConfigured()) return TmdbFetchResult.Failure("TMDB API key not configured")
        return try {
            // rowPages returns six lists in the order of rows, which bundleOf reads by index 0 to
            // 5.
            val first = withContext(Dispatchers.IO) { rowPages(1) }
            onPhase1(bundleOf(first, emptyMap(), emptyMap()))
            val bundle = withContext(Dispatchers.IO) {
                coroutineScope {
                    // Page 2 of the rows and both genre sets load concurrently. If any of them
                    // throws, coroutineScope rethrows and the catches below turn it into Failure,
                    // even though phase 1 was already delivered.
                    val second = async { rowPages(2) }
                    val genreMovies = async { genreRows(MediaType.MOVIE) }
                    val genreTv = async { genreRows(MediaType.TV) }
                    // zip pairs each row's page 1 with its page 2, and distinctBy keeps the first
                    // copy. For example, page 1 [a, b] and page 2 [b, c] give [a, b, c].
                    val merged = first.zip(second.await()) { a, b -> (a + b).distinctBy { it.id } }
                    bundleOf(merged, genreMovies.await(), genreTv.await())
                }
            }
            TmdbFetchResult.Success(bundle)
        } catch (e: IOException) {
            TmdbFetchResult.Failure(e.message ?: "Network error")
        } catch (e: JSONException) {
            TmdbFetchResult.Failure("Bad TMDB reply: ${e.message}")
        }
    }

    /**
     * isNowPlaying only changes each item's quality badge to "NEW".
     */
    suspend fun fetchEndpointPage(path: String, type: MediaType, page: Int, isNowPlaying: Boolean = false): List<MediaItem> =
        orEmpty { fetchPage(path, type, page, isNowPlaying = isNowPlaying) }

    /** With no type, the genre's movies and shows together. */
    suspend fun fetchGenrePage(genre: StreamingGenre, type: MediaType?, page: Int): List<MediaItem> = orEmpty {
        (type?.let { listOf(it) } ?: MediaType.entries).flatMap { t ->
            genre.genreId(t)?.let { discover(t, it, page) }.orEmpty()
        }
    }

    /**
     * Only page 1 is read. Results carry their own media_type, and with a null default type,
     * toItem drops anything that is neither movie nor tv.
     */
    suspend fun searchMedia(query: String): List<MediaItem> =
        orEmpty { fetchPage("/search/multi", null, 1, "&query=" + URLEncoder.encode(query, "UTF-8")) }

    /** Numbered seasons of a show; season 0 (specials) is left out. */
    suspend fun fetchTvSeasons(tmdbId: Long): List<SeasonInfo> = orEmpty {
        // A missing seasons array gives a count of 0, so the !! below is only reached when the
        // array exists.
        val seasons = get("/tv/$tmdbId").optJSONArray("seasons")
        (0 until (seasons?.length() ?: 0)).map { seasons!!.getJSONObject(it) }
            .filter { it.optInt("season_number") > 0 }
            .map { SeasonInfo(it.getInt("season_number"), it.optInt("episode_count")) }
    }

    /** Episode titles of one season, in order. */
    suspend fun fetchSeasonEpisodes(tmdbId: Long, seasonNumber: Int): List<String> = orEmpty {
        val episodes = get("/tv/$tmdbId/season/$seasonNumber").optJSONArray("episodes")
        (0 until (episodes?.length() ?: 0)).map { episodes!!.getJSONObject(it).optString("name") }
    }

    /**
     * A missing key, an HTTP error or a parse error all give an empty list, so callers cannot tell
     * a failure from no results.
     */
    private suspend fun <T> orEmpty(block: () -> List<T>): List<T> = withContext(Dispatchers.IO) {
        if (!isConfigured()) emptyList() else runCatching(block).getOrDefault(emptyList())
    }

    /**
     * Each row gets its own async and the results are awaited in row order, so the lists line up
     * with rows whichever request finishes first.
     */
    private suspend fun rowPages(page: Int): List<List<MediaItem>> = coroutineScope {
        rows.map { (path, type) ->
            async { fetchPage(path, type, page, isNowPlaying = path == "/movie/now_playing") }
        }.awaitAll()
    }

    private suspend fun genreRows(type: MediaType): Map<StreamingGenre, List<MediaItem>> = coroutineScope {
        // Genres without an id for this type are skipped: ALL always, and Horror and Romance for
        // TV. Every request starts before the first await. filterValues drops empty results, so
        // the map can lack genres.
        StreamingGenre.entries.mapNotNull { genre -> genre.genreId(type)?.let { id -> genre to async { discover(type, id, 1) } } }
            .associate { (genre, items) -> genre to items.await() }
            .filterValues { it.isNotEmpty() }
    }

    /**
     * rows must hold at least six lists; a shorter list throws IndexOutOfBoundsException.
     */
    private fun bundleOf(
        rows: List<List<MediaItem>>,
        genreMovies: Map<StreamingGenre, List<MediaItem>>,
        genreTv: Map<StreamingGenre, List<MediaItem>>
    ) = TmdbCatalogBundle(rows[0], rows[1], rows[2], rows[3], rows[4], rows[5], genreMovies, genreTv)

    private fun discover(type: MediaType, genreId: Int, page: Int): List<MediaItem> =
        fetchPage("/discover/${type.apiValue}", type, page, "&with_genres=$genreId&sort_by=popularity.desc")

    /**
     * params is appended after the api_key query, so each parameter must begin with "&".
     */
    private fun get(path: String, params: String = ""): JSONObject = JSONObject(
        httpGet("${ApiConfig.tmdbBaseUrl}$path?api_key=${URLEncoder.encode(ApiConfig.tmdbApiKey, "UTF-8")}$params")
    )

    /** One page of results; a null type reads each result's media_type and drops people. */
    private fun fetchPage(path: String, type: MediaType?, page: Int, params: String = "", isNowPlaying: Boolean = false): List<MediaItem> {
        // A reply without a results array gives an empty page, not an error.
        val results = get(path, "&page=$page$params").optJSONArray("results") ?: return emptyList()
        // Only paths under /trending mark their items as trending.
        return (0 until results.length()).mapNotNull { toItem(results.getJSONObject(it), type, isNowPlaying, path.startsWith("/trending")) }
    }

    private fun toItem(json: JSONObject, defaultType: MediaType?, isNowPlaying: Boolean, isTrending: Boolean): MediaItem? {
        // The result's own media_type wins over the default. If neither is present the name is
        // empty, so the check below skips the item, as it does for people.
        val typeName = json.text("media_type").ifEmpty { defaultType?.apiValue.orEmpty() }
        if (typeName != MediaType.MOVIE.apiValue && typeName != MediaType.TV.apiValue) return null
        val type = MediaType.fromApi(typeName)
        // A missing id throws JSONException, which fails the whole page.
        val tmdbId = json.getLong("id")
        val ids = json.optJSONArray("genre_ids")
        val genreIds = (0 until (ids?.length() ?: 0)).map { ids!!.getInt(it) }
        // Keeps every StreamingGenre whose id for this type appears in genre_ids, in enum order. A
        // movie with [80, 18] gives "Drama, Crime", a show with [10759] gives "Action", and no
        // match gives "Movie" or "TV Series".
        val genre = StreamingGenre.entries.filter { g -> genreIds.any { it == g.genreId(type) } }
            .joinToString(", ") { it.label }
            .ifEmpty { if (type == MediaType.TV) "TV Series" else "Movie" }
        val tv = type == MediaType.TV
        // The type prefix keeps a movie and a show with the same TMDB id distinct under
        // distinctBy. The release year is the first four characters of the date, or 0 when the
        // date is missing or not numeric.
        return MediaItem(
            id = "tmdb_${type.apiValue}_$tmdbId",
            tmdbId = tmdbId,
            title = json.text(if (tv) "name" else "title"),
            type = type,
            posterUrl = image("w500", json.text("poster_path")),
            backdropUrl = image("w1280", json.text("backdrop_path")),
            rating = json.optDouble("vote_average", 0.0),
            releaseYear = json.text(if (tv) "first_air_date" else "release_date").take(4).toIntOrNull() ?: 0,
            genre = genre,
            description = json.text("overview"),
            isTrending = isTrending,
            qualityBadge = if (isNowPlaying) "NEW" else "HD"
        )
    }

    /**
     * An empty path gives "", matching MediaItem's blank-when-no-image rule. Otherwise, for
     * example, "w500" and "/p.jpg" join as tmdbImageBase/w500/p.jpg.
     */
    private fun image(size: String, path: String) = if (path.isEmpty()) "" else "${ApiConfig.tmdbImageBase}/$size$path"

    /** The string value, or "" when missing or JSON null (optString would give "null"). */
    private fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
}
