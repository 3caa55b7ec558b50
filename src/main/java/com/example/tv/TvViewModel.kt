/*
 * Holds the TV browsing state (selected tab, genre and search query, the catalog, live TMDB rows,
 * status and toast messages) and publishes it as a single uiState flow. On creation it shows a
 * cached catalog bundle if there is one, then calls refreshCatalog, which fetches the live
 * catalog, applies it through applyLiveBundle and falls back to the catalog repository on failure.
 * loadMoreForSection pages through endpoint and genre rows using per-section page counters that
 * refreshCatalog resets, and marks a section exhausted when a page comes back empty. Search waits
 * briefly, runs a live query and merges its results with local matches. Season and episode data
 * are fetched on demand into a cache keyed by tmdbId.
 */
package com.example.tv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CatalogCacheStore
import com.example.data.CatalogDataSource
import com.example.data.FallbackCatalog
import com.example.data.SupabaseCatalogRepository
import com.example.data.TmdbCatalogBundle
import com.example.data.TmdbFetchResult
import com.example.data.TmdbRepository
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.model.StreamingGenre
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All mutable state lives in private MutableStateFlows and plain vars mutated from viewModelScope
 * coroutines; the UI reads it only through uiState and tvSeasonsCache.
 */
class TvViewModel(
    private val tmdbRepository: TmdbRepository,
    private val catalogRepository: SupabaseCatalogRepository,
    internal val catalogCacheStore: CatalogCacheStore,
    private val watchlistStore: TvWatchlistStore,
    private val watchedStore: TvWatchedStore
) : ViewModel() {

    /**
     * Selection inputs for the UI; selectTab also resets the genre to ALL.
     */
    private val _selectedTab = MutableStateFlow(TvNavTab.HOME)
    private val _selectedGenre = MutableStateFlow(StreamingGenre.ALL)
    private val _searchQuery = MutableStateFlow("")

    /**
     * Starts with the fallback items so there is something to show before any fetch.
     * applyLiveBundle replaces it, and paged and searched items are appended and deduplicated by
     * id.
     */
    private val _catalogItems = MutableStateFlow(FallbackCatalog.items)
    private val _liveTrending = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveTopMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _livePopularMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveNowPlayingMovies = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _livePopularTv = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveTopRatedTv = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _liveGenreMovies = MutableStateFlow<Map<StreamingGenre, List<MediaItem>>>(emptyMap())
    private val _liveGenreTv = MutableStateFlow<Map<StreamingGenre, List<MediaItem>>>(emptyMap())
    private val _liveSearchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _isSearchingLive = MutableStateFlow(false)

    /**
     * Starts as PREVIEW_FALLBACK. applyLiveBundle sets it to LIVE_SUPABASE, and the refresh
     * failure path reads it to decide whether to keep the current catalog.
     */
    private val _catalogSource = MutableStateFlow(CatalogDataSource.PREVIEW_FALLBACK)
    private val _statusNotice = MutableStateFlow<String?>(null)
    private val _isRefreshing = MutableStateFlow(false)
    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Raw section ids whose last load returned nothing; loadMoreForSection refuses them until
     * refreshCatalog clears the set.
     */
    private val _exhaustedSections = MutableStateFlow<Set<String>>(emptySet())
    /**
     * One-shot message for the UI, set by refresh, watchlist toggles and retries, and cleared by
     * clearToast.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)

    // Pagination state tracking
    private var nextMoviePage = 3
    /**
     * Next page to request for each endpoint row. Each counter advances only after a non-empty
     * page, and refreshCatalog puts it back to 3.
     */
    private var nextTvPage = 3
    private var nextNowPlayingPage = 3
    private var nextTopMoviesPage = 3
    private var nextTopTvPage = 3
    /**
     * Missing keys default to page 2. For example, a movie row for genre NAME uses the key
     * "MOVIE_NAME", and a home genre row with no type uses "ALL_NAME".
     */
    private val nextGenrePage = mutableMapOf<String, Int>() // Keyed by media type (or "ALL") and genre name

    /**
     * Holds the pending search so that a newer query can cancel it before it writes stale results.
     */
    private var searchJob: Job? = null

    /** TV seasons cache: tmdbId -> list of season info (loaded on demand from TMDB). */
    private val _tvSeasonsCache = MutableStateFlow<Map<Long, List<SeasonInfo>>>(emptyMap())
    /**
     * Read-only view of the season cache. Entries are added by loadTvSeasonsIfNeeded and enriched
     * with episode titles by loadSeasonEpisodes.
     */
    val tvSeasonsCache: StateFlow<Map<Long, List<SeasonInfo>>> = _tvSeasonsCache.asStateFlow()

    /**
     * The first combine takes five sources. Each further source is folded in by its own combine
     * that copies one field into TvEffectiveState, and the last step derives search results and
     * builds TvUiState. WhileSubscribed(5000) keeps the upstream running for five seconds after
     * the last collector leaves, and the value is TvUiState() until the first emission.
     */
    val uiState: StateFlow<TvUiState> = combine(
        _catalogItems,
        _selectedTab,
        _selectedGenre,
        _searchQuery,
        watchlistStore.watchlistIds
    ) { catalog, tab, genre, query, watchlistIds ->
        TvEffectiveState(
            selectedTab = tab,
            selectedGenre = genre,
            searchQuery = query,
            watchlistIds = watchlistIds,
            effectiveCatalog = catalog
        )
    }.combine(watchedStore.watchedProgress) { effective, watchedProgress ->
        effective.copy(watchedProgress = watchedProgress)
    }.combine(_liveTrending) { effective, trending ->
        effective.copy(liveTrending = trending)
    }.combine(_liveTopMovies) { effective, topMovies ->
        effective.copy(liveTopMovies = topMovies)
    }.combine(_livePopularMovies) { effective, popMovies ->
        effective.copy(livePopularMovies = popMovies)
    }.combine(_liveNowPlayingMovies) { effective, nowPlaying ->
        effective.copy(liveNowPlayingMovies = nowPlaying)
    }.combine(_livePopularTv) { effective, popTv ->
        effective.copy(livePopularTv = popTv)
    }.combine(_liveTopRatedTv) { effective, topTv ->
        effective.copy(liveTopRatedTv = topTv)
    }.combine(_liveGenreMovies) { effective, genreMovies ->
        effective.copy(liveGenreMovies = genreMovies)
    }.combine(_liveGenreTv) { effective, genreTv ->
        effective.copy(liveGenreTv = genreTv)
    }.combine(_liveSearchResults) { effective, liveSearch ->
        effective.copy(liveSearchResults = liveSearch)
    }.combine(_isSearchingLive) { effective, searchingLive ->
        effective.copy(isSearchingLive = searchingLive)
    }.combine(_catalogSource) { effective, source ->
        effective.copy(catalogSource = source)
    }.combine(_statusNotice) { effective, notice ->
        effective.copy(statusNotice = notice)
    }.combine(_isRefreshing) { effective, refreshing ->
        effective.copy(isRefreshing = refreshing)
    }.combine(_isLoadingMore) { effective, loadingMore ->
        effective.copy(isLoadingMore = loadingMore)
    }.combine(_exhaustedSections) { effective, exhausted ->
        effective.copy(exhaustedSections = exhausted)
    }.combine(_toastMessage) { effective, toast ->
        val searchQuery = effective.searchQuery.lowercase().trim()
        
        // 1. Create a pool of unique MediaItems from all lists
        val combinedMediaPool = (
            effective.effectiveCatalog +
            effective.liveTrending +
            effective.liveTopMovies +
            effective.livePopularMovies +
            effective.liveNowPlayingMovies +
            effective.livePopularTv +
            effective.liveTopRatedTv +
            effective.liveSearchResults
        ).distinctBy { it.id }

        // 2. Perform local filtering if a search query is active
        val localSearchResults = if (searchQuery.isEmpty()) {
            // A blank or whitespace-only query yields no local matches. The live results are still
            // added to the combined list below.
            emptyList()
        } else {
            // Case-insensitive substring match on title, description or genre against a pool
            // deduplicated by id, where the first occurrence wins, so catalog entries take
            // precedence. For example, the query " Dark " becomes "dark" and matches a title "The
            // Dark Knight".
            combinedMediaPool.filter {
                it.title.lowercase().contains(searchQuery) ||
                it.description.lowercase().contains(searchQuery) ||
                it.genre.lowercase().contains(searchQuery)
            }
        }

        // 3. Combined search results (live API query matches + local pool matches)
        val combinedSearchResults = (localSearchResults + effective.liveSearchResults).distinctBy { it.id }

        // TvUiState derives allMovies and allTvShows from allMedia, the catalog alone, not the
        // live rows. liveSearchResults carries local matches first, then live API matches,
        // deduplicated by id.
        TvUiState(
            allMedia = effective.effectiveCatalog,
            selectedGenre = effective.selectedGenre,
            selectedTab = effective.selectedTab,
            searchQuery = effective.searchQuery,
            watchlistIds = effective.watchlistIds,
            watchedProgress = effective.watchedProgress,
            liveTrending = effective.liveTrending,
            liveTopMovies = effective.liveTopMovies,
            livePopularMovies = effective.livePopularMovies,
            liveNowPlayingMovies = effective.liveNowPlayingMovies,
            livePopularTv = effective.livePopularTv,
            liveTopRatedTv = effective.liveTopRatedTv,
            liveGenreMovies = effective.liveGenreMovies,
            liveGenreTv = effective.liveGenreTv,
            liveSearchResults = combinedSearchResults,
            catalogSource = effective.catalogSource,
            isSearchingLive = effective.isSearchingLive,
            statusNotice = effective.statusNotice,
            isRefreshing = effective.isRefreshing,
            isLoadingMore = effective.isLoadingMore,
            exhaustedSections = effective.exhaustedSections,
            toastMessage = toast
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TvUiState())

    /**
     * Loading the cache first means a returning user sees the last good bundle while the network
     * refresh is running.
     */
    init {
        viewModelScope.launch {
            val cached = catalogCacheStore.load()
            if (cached != null) {
                // preserveGenreMaps is false here, so the cached genre maps replace the empty
                // initial maps even if they are empty.
                applyLiveBundle(cached, preserveGenreMaps = false)
            }
            // hasCached stops the early phase1 bundle from replacing a cached catalog that is
            // already on screen.
            refreshCatalog(isUserRetry = false, hasCached = cached != null)
        }
    }

    /**
     * Returns the first progress entry whose media id matches, or null if none, read from the
     * latest uiState value.
     */
    fun getResumeProgress(mediaId: String): TvWatchedProgress? {
        return uiState.value.watchedProgress.find { it.media.id == mediaId }
    }

    fun recordWatchedProgress(
        media: MediaItem,
        positionMs: Long = 0L,
        durationMs: Long = 0L,
        season: Int = 1,
        episode: Int = 1,
    ) {
        // Written asynchronously; uiState shows the change once watchedStore.watchedProgress
        // emits.
        viewModelScope.launch {
            watchedStore.upsertProgress(media, positionMs, durationMs, season, episode)
        }
    }

    /**
     * Copies every row of the bundle into its flow and makes the merged list the catalog. With
     * preserveGenreMaps true, an empty genre map in the bundle leaves the current map in place, so
     * a partial bundle does not wipe genre rows already shown.
     */
    private fun applyLiveBundle(bundle: TmdbCatalogBundle, preserveGenreMaps: Boolean) {
        _liveTrending.value = bundle.trending
        _liveTopMovies.value = bundle.topRatedMovies
        _livePopularMovies.value = bundle.popularMovies
        _liveNowPlayingMovies.value = bundle.nowPlayingMovies
        _livePopularTv.value = bundle.popularTv
        _liveTopRatedTv.value = bundle.topRatedTv

        if (!preserveGenreMaps || bundle.genreMovies.isNotEmpty()) {
            _liveGenreMovies.value = bundle.genreMovies
        }
        if (!preserveGenreMaps || bundle.genreTv.isNotEmpty()) {
            _liveGenreTv.value = bundle.genreTv
        }

        _catalogItems.value = bundle.mergedAll
        // Applying any bundle, cached or live, marks the source as live and clears an earlier
        // failure notice.
        _catalogSource.value = CatalogDataSource.LIVE_SUPABASE
        _statusNotice.value = null
    }

    fun refreshCatalog(isUserRetry: Boolean = false, hasCached: Boolean = false) {
        // Returns without starting a second refresh while one is in progress.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true

            // Reset pagination counters on full refresh
            nextMoviePage = 3
            nextTvPage = 3
            nextNowPlayingPage = 3
            nextTopMoviesPage = 3
            nextTopTvPage = 3
            nextGenrePage.clear()
            // Clearing the exhausted set together with the reset counters lets every section page
            // again from the start.
            _exhaustedSections.value = emptySet()

            when (val result = tmdbRepository.fetchLiveCatalog(
                onPhase1 = { phase1 ->
                    if (!hasCached && _liveTrending.value.isEmpty()) {
                        // The early bundle is shown only when nothing from the cache or an earlier
                        // fetch is on screen, and it keeps any genre maps it lacks.
                        applyLiveBundle(phase1, preserveGenreMaps = true)
                    }
                }
            )) {
                is TmdbFetchResult.Success -> {
                    applyLiveBundle(result.bundle, preserveGenreMaps = false)
                    // The cache save runs as a child coroutine, so the refreshing flag clears
                    // without waiting for the write.
                    launch {
                        catalogCacheStore.save(result.bundle)
                    }
                    // The confirmation toast is shown only for retries the user asked for; the
                    // automatic refresh at startup stays silent.
                    if (isUserRetry) {
                        _toastMessage.value = "Live catalog refreshed"
                    }
                    _isRefreshing.value = false
                }

                is TmdbFetchResult.Failure -> {
                    // A live catalog counts as loaded only if the source is live and it has more
                    // items than the fallback list. In that case the failure leaves it in place
                    // instead of falling back.
                    val hasLiveCatalogLoaded = _catalogSource.value == CatalogDataSource.LIVE_SUPABASE &&
                            _catalogItems.value.size > FallbackCatalog.items.size
                    if (!hasLiveCatalogLoaded) {
                        // The repository catalog is deduplicated by id, and its own reported
                        // source is kept. The reason text in the notice is cut to 80 characters.
                        val catalog = catalogRepository.loadCatalog()
                        _catalogItems.value = catalog.items.distinctBy { it.id }
                        _catalogSource.value = catalog.source
                        _statusNotice.value = "Live TMDB unavailable (${result.reason.take(80)}) • Preview catalog active"
                    }
                    if (isUserRetry) {
                        // Only a user retry surfaces the raw reason, cut to 80 characters, as a
                        // toast.
                        _toastMessage.value = result.reason.take(80)
                    }
                    _isRefreshing.value = false
                }
            }
        }
    }

    fun loadMoreForSection(sectionId: String) {
        // One load runs at a time across all sections, and nothing is requested when TMDB is not
        // configured or the section is already exhausted.
        if (_isLoadingMore.value || !tmdbRepository.isConfigured()) return
        if (_exhaustedSections.value.contains(sectionId)) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            
            // Each pair of ids shares one page counter and one row flow, so loading
            // "home_top_movies" also advances "movies_top_rated". The exhausted set, however,
            // stores each raw id separately.
            val newItems: List<MediaItem> = when (sectionId) {
                "movies_top_rated", "home_top_movies" -> {
                    val page = nextTopMoviesPage
                    tmdbRepository.fetchEndpointPage("/movie/top_rated", MediaType.MOVIE, page).also {
                        // An empty page leaves the counter unchanged; the empty result then marks
                        // the section exhausted below.
                        if (it.isNotEmpty()) {
                            nextTopMoviesPage += 1
                            _liveTopMovies.update { current -> (current + it).distinctBy { item -> item.id } }
                        }
                    }
                }
                "movies_popular", "home_popular_movies" -> {
                    val page = nextMoviePage
                    tmdbRepository.fetchEndpointPage("/movie/popular", MediaType.MOVIE, page).also {
                        if (it.isNotEmpty()) {
                            nextMoviePage += 1
                            _livePopularMovies.update { current -> (current + it).distinctBy { item -> item.id } }
                        }
                    }
                }
                "tv_top_rated", "home_top_tv" -> {
                    val page = nextTopTvPage
                    tmdbRepository.fetchEndpointPage("/tv/top_rated", MediaType.TV, page).also {
                        if (it.isNotEmpty()) {
                            nextTopTvPage += 1
                            _liveTopRatedTv.update { current -> (current + it).distinctBy { item -> item.id } }
                        }
                    }
                }
                "home_popular_tv", "tv_popular" -> {
                    val page = nextTvPage
                    tmdbRepository.fetchEndpointPage("/tv/popular", MediaType.TV, page).also {
                        if (it.isNotEmpty()) {
                            nextTvPage += 1
                            _livePopularTv.update { current -> (current + it).distinctBy { item -> item.id } }
                        }
                    }
                }
                "movies_now_playing", "home_now_playing" -> {
                    val page = nextNowPlayingPage
                    // Same pattern as the other rows, but passes isNowPlaying to the page fetch.
                    tmdbRepository.fetchEndpointPage("/movie/now_playing", MediaType.MOVIE, page, isNowPlaying = true).also {
                        if (it.isNotEmpty()) {
                            nextNowPlayingPage += 1
                            _liveNowPlayingMovies.update { current -> (current + it).distinctBy { item -> item.id } }
                        }
                    }
                }
                else -> {
                    // Any other id is treated as a genre row. An id with no known prefix or genre
                    // gives an empty list and is marked exhausted.
                    val genre = parseGenreFromSectionId(sectionId)
                    if (genre != null) {
                        // The type comes from the prefix; "home_genre_" matches neither case, so
                        // the genre is fetched without a type and keyed under "ALL".
                        val type = when {
                            sectionId.startsWith("movies_genre_") || sectionId.startsWith("genre_movies_") -> MediaType.MOVIE
                            sectionId.startsWith("tv_genre_") || sectionId.startsWith("genre_tv_") -> MediaType.TV
                            else -> null
                        }
                        val key = "${type?.name ?: "ALL"}_${genre.name}"
                        // The first request for a new key is page 2, and each non-empty page
                        // advances it by one, to 3, then 4.
                        val page = nextGenrePage[key] ?: 2
                        val results = tmdbRepository.fetchGenrePage(genre, type, page)
                        
                        if (results.isNotEmpty()) {
                            nextGenrePage[key] = page + 1
                            // Results are split by type because an untyped request can return both
                            // movies and shows. Each part is appended only to the matching genre
                            // map.
                            val movies = results.filter { it.type == MediaType.MOVIE }
                            val shows = results.filter { it.type == MediaType.TV }
                            if (movies.isNotEmpty()) {
                                _liveGenreMovies.update { current ->
                                    val existing = current[genre].orEmpty()
                                    current + (genre to (existing + movies).distinctBy { it.id })
                                }
                            }
                            if (shows.isNotEmpty()) {
                                _liveGenreTv.update { current ->
                                    val existing = current[genre].orEmpty()
                                    current + (genre to (existing + shows).distinctBy { it.id })
                                }
                            }
                        }
                        // The genre results are also returned so that the shared merge or
                        // exhaustion step below applies to them.
                        results
                    } else {
                        emptyList()
                    }
                }
            }

            // New items join the catalog, deduplicated by id, which makes them findable by search
            // and findMediaById. An empty result marks the raw section id as exhausted.
            if (newItems.isNotEmpty()) {
                _catalogItems.update { (it + newItems).distinctBy { item -> item.id } }
            } else {
                _exhaustedSections.update { it + sectionId }
            }

            // Cleared after either outcome so that the next section can load.
            _isLoadingMore.value = false
        }
    }

    /** Strips the first matching genre-section prefix and resolves the rest as a genre name. */
    private fun parseGenreFromSectionId(sectionId: String): StreamingGenre? {
        // The first matching prefix is removed and the rest must equal an enum name exactly,
        // including case.
        val prefixes = listOf("home_genre_", "genre_movies_", "genre_tv_", "movies_genre_", "tv_genre_")
        val prefix = prefixes.firstOrNull { sectionId.startsWith(it) } ?: return null
        return StreamingGenre.entries.firstOrNull { it.name == sectionId.removePrefix(prefix) }
    }

    fun selectTab(tab: TvNavTab) {
        _selectedTab.value = tab
        // Switching tabs always returns the genre filter to ALL.
        _selectedGenre.value = StreamingGenre.ALL
    }

    fun selectGenre(genre: StreamingGenre) {
        _selectedGenre.value = genre
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        // Cancelling the previous job also cancels it during its delay, so only the newest query
        // reaches the repository.
        searchJob?.cancel()
        val normalized = query.trim()
        // A blank query or an unconfigured repository clears live results and the spinner at once,
        // without starting a request.
        if (normalized.isEmpty() || !tmdbRepository.isConfigured()) {
            _liveSearchResults.value = emptyList()
            _isSearchingLive.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _isSearchingLive.value = true
            // Waits 320 ms before querying, so fast typing sends one request for the final text.
            delay(320)
            val results = tmdbRepository.searchMedia(normalized)
            _liveSearchResults.value = results
            // Matches are also merged into the catalog, so they stay available after the query
            // changes.
            if (results.isNotEmpty()) {
                _catalogItems.update { current ->
                    (current + results).distinctBy { it.id }
                }
            }
            _isSearchingLive.value = false
        }
    }

    fun toggleWatchlist(media: MediaItem) {
        viewModelScope.launch {
            // toggle reports whether the id is now in the list, which selects the wording of the
            // toast.
            val added = watchlistStore.toggle(media.id)
            _toastMessage.value = if (added) {
                "Added \"${media.title}\" to My List"
            } else {
                "Removed \"${media.title}\" from My List"
            }
        }
    }

    fun clearToast() {
        _toastMessage.value = null
    }

    /** Load season/episode info for a TV show from TMDB and cache it. */
    fun loadTvSeasonsIfNeeded(media: MediaItem) {
        if (media.type != MediaType.TV || !tmdbRepository.isConfigured()) return
        // Already-cached shows are skipped. An empty fetch is not cached, so a later call tries
        // again.
        if (_tvSeasonsCache.value.containsKey(media.tmdbId)) return
        viewModelScope.launch {
            val seasons = tmdbRepository.fetchTvSeasons(media.tmdbId)
            if (seasons.isNotEmpty()) {
                _tvSeasonsCache.update { current ->
                    current + (media.tmdbId to seasons)
                }
            }
        }
    }

    /**
     * Load real episode titles for a specific season from TMDB.
     * Updates the cache so the UI can display real episode names.
     */
    fun loadSeasonEpisodes(tmdbId: Long, seasonNumber: Int) {
        if (!tmdbRepository.isConfigured()) return
        val cached = _tvSeasonsCache.value[tmdbId]?.find { it.seasonNumber == seasonNumber }
        // Skips the fetch only when this season is cached and already has titles.
        if (cached != null && cached.episodeTitles.isNotEmpty()) return // already loaded
        viewModelScope.launch {
            val titles = tmdbRepository.fetchSeasonEpisodes(tmdbId, seasonNumber)
            if (titles.isNotEmpty()) {
                // Titles are attached only to a season already in the cache, so
                // loadTvSeasonsIfNeeded must have loaded that show's seasons first, or the fetched
                // titles are dropped.
                _tvSeasonsCache.update { current ->
                    val existing = current[tmdbId].orEmpty()
                    val updated = existing.map { s ->
                        if (s.seasonNumber == seasonNumber) {
                            // The count never shrinks; for example, a stored count of 8 with 10
                            // fetched titles becomes 10.
                            s.copy(episodeTitles = titles, episodeCount = maxOf(s.episodeCount, titles.size))
                        } else s
                    }
                    current + (tmdbId to updated)
                }
            }
        }
    }

    /**
     * Searches the catalog, then watched items, then combined search results, and finally the
     * fallback list, returning the first match or null.
     */
    fun findMediaById(mediaId: String): MediaItem? {
        val state = uiState.value
        return state.allMedia.find { it.id == mediaId }
            ?: state.watchedItems.find { it.id == mediaId }
            ?: state.liveSearchResults.find { it.id == mediaId }
            ?: FallbackCatalog.items.find { it.id == mediaId }
    }
}
