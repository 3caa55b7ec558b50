/*
 * Loads the catalog table from the Supabase REST endpoint of ApiConfig. When Supabase is not
 * configured, fails, or has no rows, the built-in FallbackCatalog is returned instead.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Catalog items and where they came from. */
data class CatalogLoadResult(val items: List<MediaItem>, val source: CatalogDataSource)

class SupabaseCatalogRepository {

    suspend fun loadCatalog(): CatalogLoadResult = withContext(Dispatchers.IO) {
        val url = ApiConfig.supabaseUrl
        val key = ApiConfig.supabaseKey
        val items = if (url.isBlank()) null else runCatching {
            val rows = JSONArray(
                httpGet("$url/rest/v1/${ApiConfig.supabaseTable}?select=*", mapOf("apikey" to key, "Authorization" to "Bearer $key"))
            )
            (0 until rows.length()).map { toItem(rows.getJSONObject(it)) }
        }.getOrNull()
        if (items.isNullOrEmpty()) CatalogLoadResult(FallbackCatalog.items, CatalogDataSource.PREVIEW_FALLBACK)
        else CatalogLoadResult(items, CatalogDataSource.LIVE_SUPABASE)
    }

    /** Columns: id, tmdb_id, title, media_type, poster_url, backdrop_url, rating, release_year, genre, description, is_trending, is_featured. */
    private fun toItem(row: JSONObject) = MediaItem(
        id = row.getString("id"),
        tmdbId = row.optLong("tmdb_id"),
        title = row.text("title"),
        type = MediaType.fromApi(row.text("media_type")),
        posterUrl = row.text("poster_url"),
        backdropUrl = row.text("backdrop_url"),
        rating = row.optDouble("rating", 0.0),
        releaseYear = row.optInt("release_year"),
        genre = row.text("genre"),
        description = row.text("description"),
        isTrending = row.optBoolean("is_trending"),
        isFeatured = row.optBoolean("is_featured")
    )

    private fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
}
