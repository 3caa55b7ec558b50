/*
 * Keeps a TV "continue watching" history as one JSON string in a preferences DataStore and exposes
 * it as a flow of progress records. Reading decodes the stored list of entry DTOs with Moshi,
 * clamps each DTO's numbers and rebuilds a media item from it. Writing decodes the same list, puts
 * the new entry first, removes older entries with the same id and caps the list at 25. Both paths
 * share the one history key and the lazily built adapter.
 */
package com.example.tv

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.model.MediaItem
import com.example.model.MediaType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 电视端本地「继续观看」进度，持久化在 DataStore。
 */
class TvWatchedStore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The whole history sits under this single key as one serialized list, so every update
     * rewrites the full list.
     */
    private val historyKey = stringPreferencesKey("watched_history_json")

    private val moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }
    /**
     * Moshi needs the parameterized List<TvWatchedEntryDto> type to choose a list adapter, because
     * the raw List class carries no element type.
     */
    private val listType = Types.newParameterizedType(
        List::class.java,
        TvWatchedEntryDto::class.java
    )
    private val adapter: JsonAdapter<List<TvWatchedEntryDto>> by lazy { moshi.adapter(listType) }

    val watchedProgress: Flow<List<TvWatchedProgress>> =
        appContext.tvWatchedHistoryDataStore.data.map { prefs ->
            val json = prefs[historyKey].orEmpty()
            // A missing key or blank value gives an empty list without calling the parser.
            if (json.isBlank()) {
                emptyList()
            } else {
                // Any decoding or mapping failure turns the whole emission into an empty list, so
                // the flow keeps going instead of failing.
                runCatching {
                    // A JSON null literal decodes to null, which orEmpty turns into an empty list;
                    // below, negative times are clamped to 0, and a season or episode under 1 is
                    // raised to 1.
                    adapter.fromJson(json).orEmpty().map { dto ->
                        TvWatchedProgress(
                            media = MediaItem(
                                id = dto.id,
                                tmdbId = dto.tmdbId,
                                title = dto.title,
                                type = MediaType.fromApi(dto.mediaType),
                                posterUrl = dto.posterUrl,
                                backdropUrl = dto.backdropUrl.ifBlank { dto.posterUrl },
                                rating = dto.rating,
                                releaseYear = dto.releaseYear,
                                genre = dto.genre,
                                streamUrl = ""
                            ),
                            positionMs = dto.positionMs.coerceAtLeast(0L),
                            durationMs = dto.durationMs.coerceAtLeast(0L),
                            season = dto.season.coerceAtLeast(1),
                            episode = dto.episode.coerceAtLeast(1),
                            watchedAtMs = dto.watchedAtMs
                        )
                    }
                }.getOrDefault(emptyList())
            }
        }

    /**
     * 保存/更新单条剧集/电影播放进度，最多保留 25 个最近记录。
     */
    suspend fun upsertProgress(
        media: MediaItem,
        positionMs: Long,
        durationMs: Long,
        season: Int,
        episode: Int
    ) {
        val entry = TvWatchedEntryDto(
            id = media.id,
            tmdbId = media.tmdbId,
            title = media.title,
            mediaType = media.type.apiValue,
            posterUrl = media.posterUrl,
            backdropUrl = media.backdropUrl.ifBlank { media.posterUrl },
            rating = media.rating,
            releaseYear = media.releaseYear,
            genre = media.genre,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            season = season.coerceAtLeast(1),
            episode = episode.coerceAtLeast(1),
            watchedAtMs = System.currentTimeMillis()
        )
        // edit runs this read-modify-write as one transaction against the stored history.
        appContext.tvWatchedHistoryDataStore.edit { prefs ->
            val current = prefs[historyKey]
                .takeUnless { it.isNullOrBlank() }
                ?.let { json -> runCatching { adapter.fromJson(json) }.getOrNull() }
                .orEmpty()
            // Newest entries come first. With 25 stored entries and a new id, the new entry goes
            // to the front and the last one is dropped. If the id is already stored, its old copy
            // is removed, so it moves to the front.
            val next = (listOf(entry) + current.filter { it.id != media.id }).take(25)
            prefs[historyKey] = adapter.toJson(next)
        }
    }
}
