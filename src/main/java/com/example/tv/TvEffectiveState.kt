/*
 * The inputs TvViewModel's combine chain gathers, one field per source, before it builds TvUiState.
 */
package com.example.tv

import com.example.data.CatalogDataSource
import com.example.model.MediaItem
import com.example.model.StreamingGenre

/**
 * Every field has a default, so a new instance is the state before any source emits: HOME tab, ALL
 * genre, empty catalog, and PREVIEW_FALLBACK as the source. MainActivity reads exhaustedSections
 * by section id to tell the grid screen whether more items can be loaded.
 */
data class TvEffectiveState(
    val selectedTab: TvNavTab = TvNavTab.HOME,
    val selectedGenre: StreamingGenre = StreamingGenre.ALL,
    val searchQuery: String = "",
    val watchlistIds: Set<String> = emptySet(),
    val effectiveCatalog: List<MediaItem> = emptyList(),
    val watchedProgress: List<TvWatchedProgress> = emptyList(),
    val liveTrending: List<MediaItem> = emptyList(),
    val liveTopMovies: List<MediaItem> = emptyList(),
    val livePopularMovies: List<MediaItem> = emptyList(),
    val liveNowPlayingMovies: List<MediaItem> = emptyList(),
    val livePopularTv: List<MediaItem> = emptyList(),
    val liveTopRatedTv: List<MediaItem> = emptyList(),
    val liveGenreMovies: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val liveGenreTv: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val liveSearchResults: List<MediaItem> = emptyList(),
    val isSearchingLive: Boolean = false,
    val catalogSource: CatalogDataSource = CatalogDataSource.PREVIEW_FALLBACK,
    val statusNotice: String? = null,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val exhaustedSections: Set<String> = emptySet()
)
