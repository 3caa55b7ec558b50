/*
 * Holds one immutable snapshot of the TV screen's state and builds every row, hero and search list
 * from it on each property read, with no caching. Each derived list uses its live list when that
 * list is non-empty and otherwise falls back to `allMedia`, which starts as
 * `FallbackCatalog.items`. `browseSections` picks a builder by `selectedTab`. The home builder
 * threads one `usedIds` set through its rows in order, so earlier rows decide which items later
 * rows push to the back. A genre other than ALL switches each builder to genre-only rows.
 */
package com.example.tv

import com.example.data.CatalogDataSource
import com.example.data.FallbackCatalog
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamingGenre

data class TvUiState(
    val allMedia: List<MediaItem> = FallbackCatalog.items,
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
    val selectedTab: TvNavTab = TvNavTab.HOME,
    val selectedGenre: StreamingGenre = StreamingGenre.ALL,
    val searchQuery: String = "",
    val watchlistIds: Set<String> = emptySet(),
    val catalogSource: CatalogDataSource = CatalogDataSource.PREVIEW_FALLBACK,
    val statusNotice: String? = null,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val exhaustedSections: Set<String> = emptySet(),
    val toastMessage: String? = null,
    val watchedProgress: List<TvWatchedProgress> = emptyList()
) {
    /**
     * Keeps the order of `watchedProgress` and may hold the same media more than once, so the
     * section builders call `distinctBy` on it.
     */
    val watchedItems: List<MediaItem>
        get() = watchedProgress.map { it.media }

    val allMovies: List<MediaItem> get() = allMedia.filter { it.type == MediaType.MOVIE }
    val allTvShows: List<MediaItem> get() = allMedia.filter { it.type == MediaType.TV }

    /**
     * Tries three sources in turn: the live trending list, then catalog items flagged
     * `isTrending`, then the first 10 catalog items. With no live data and no flagged items, a
     * 30-item catalog gives items 1 to 10.
     */
    val trendingItems: List<MediaItem>
        get() = if (liveTrending.isNotEmpty()) liveTrending else allMedia.filter { it.isTrending }.ifEmpty { allMedia.take(10) }

    /**
     * The sort is stable, so catalog movies with equal ratings keep their catalog order.
     */
    val topRatedMovies: List<MediaItem>
        get() = liveTopMovies.ifEmpty { allMovies.sortedByDescending { it.rating } }

    val popularMovies: List<MediaItem>
        get() = livePopularMovies.ifEmpty { allMovies }

    /**
     * The offline fallback keeps a movie if it is flagged trending or if its release year is 2024
     * or later.
     */
    val nowPlayingMovies: List<MediaItem>
        get() = if (liveNowPlayingMovies.isNotEmpty()) liveNowPlayingMovies else allMovies.filter { it.isTrending || it.releaseYear >= 2024 }

    val popularTvSeries: List<MediaItem>
        get() = livePopularTv.ifEmpty { allTvShows }

    val topRatedTvSeries: List<MediaItem>
        get() = liveTopRatedTv.ifEmpty { allTvShows.sortedByDescending { it.rating } }

    /**
     * Looks only in `allMedia` and keeps catalog order, so a watchlisted id that appears only in
     * live lists is not listed here.
     */
    val myListItems: List<MediaItem>
        get() = allMedia.filter { it.id in watchlistIds }

    val heroItem: MediaItem?
        get() {
            // SEARCH and HOME both reach the `else` branch. MY_LIST falls back to trending when
            // the watchlist has no catalog matches.
            val source = when (selectedTab) {
                TvNavTab.MOVIES -> popularMovies.ifEmpty { topRatedMovies }
                TvNavTab.TV_SHOWS -> popularTvSeries
                TvNavTab.MY_LIST -> myListItems.ifEmpty { trendingItems }
                else -> trendingItems.ifEmpty { allMedia }
            }
            // If no item in the tab's source matches the genre, the whole catalog is searched for
            // that genre instead.
            val filtered = if (selectedGenre == StreamingGenre.ALL) source
            else source.filter { it.matchesGenre(selectedGenre) }.ifEmpty { allMedia.filter { it.matchesGenre(selectedGenre) } }
            // Returns the first featured item, or else the first filtered item. If nothing matches
            // the genre at all, it falls back to the unfiltered source's first item, so the result
            // is null only when the source is empty.
            return filtered.firstOrNull { it.isFeatured } ?: filtered.firstOrNull() ?: source.firstOrNull()
        }

    val filteredSearchResults: List<MediaItem>
        get() {
            // Trimming means a query of only spaces counts as empty and shows up to 15 trending
            // items.
            val query = searchQuery.trim()
            if (query.isEmpty()) return trendingItems.take(15)

            // Whole-catalog live search results take precedence over local filtering.
            if (liveSearchResults.isNotEmpty()) return liveSearchResults

            // Matches the title, the genre text or the release-year digits, ignoring case. For
            // example, the query "202" matches every year from 2020 to 2029.
            return allMedia.filter { item ->
                item.title.contains(query, ignoreCase = true) ||
                    item.genre.contains(query, ignoreCase = true) ||
                    item.releaseYear.toString().contains(query)
            }
        }

    /**
     * ALL is always kept, and the order follows the enum's declaration order. Any other genre is
     * kept if it has live movies, live TV or a catalog match.
     */
    val availableGenres: List<StreamingGenre>
        get() = StreamingGenre.entries.filter { genre ->
            genre == StreamingGenre.ALL ||
                liveGenreMovies[genre]?.isNotEmpty() == true ||
                liveGenreTv[genre]?.isNotEmpty() == true ||
                allMedia.any { it.matchesGenre(genre) }
        }

    val browseSections: List<TvMediaSection>
        get() = when (selectedTab) {
            TvNavTab.MOVIES -> buildMovieSections()
            TvNavTab.TV_SHOWS -> buildTvSections()
            // These tabs have no browse rows and are drawn from other properties.
            TvNavTab.MY_LIST, TvNavTab.SEARCH -> emptyList()
            TvNavTab.HOME -> buildHomeSections()
        }

    private fun buildHomeSections(): List<TvMediaSection> {
        // In genre mode, live items come before catalog matches. `distinctBy` keeps the first copy
        // of each id, so a title in both sources keeps its live entry.
        if (selectedGenre != StreamingGenre.ALL) {
            val movies = (liveGenreMovies[selectedGenre].orEmpty() +
                allMovies.filter { it.matchesGenre(selectedGenre) })
                .distinctBy { it.id }
            val tv = (liveGenreTv[selectedGenre].orEmpty() +
                allTvShows.filter { it.matchesGenre(selectedGenre) })
                .distinctBy { it.id }
            return listOfNotNull(
                if (movies.isNotEmpty()) TvMediaSection("genre_movies_${selectedGenre.name}", "${selectedGenre.label} Movies", movies, hasMore = true) else null,
                if (tv.isNotEmpty()) TvMediaSection("genre_tv_${selectedGenre.name}", "${selectedGenre.label} TV Shows", tv, hasMore = true) else null
            )
        }

        // Puts candidates not yet shown ahead of ones already used by earlier rows. For example,
        // with usedIds {a} and candidates [a, b, c], it returns [b, c, a] and marks b and c as
        // used.
        fun prioritizeFresh(usedIds: MutableSet<String>, candidates: List<MediaItem>): List<MediaItem> {
            val uniqueCandidates = candidates.distinctBy { it.id }
            val fresh = uniqueCandidates.filter { it.id !in usedIds }
            // Only the first 8 fresh items are marked as used, so fresh items past the eighth can
            // still lead a later row.
            fresh.take(8).forEach { usedIds.add(it.id) }
            // Unseen items first, then the already shown ones at the end
            return fresh + uniqueCandidates.filter { it.id !in fresh.map { f -> f.id } }
        }

        val usedIds = mutableSetOf<String>()
        val sections = mutableListOf<TvMediaSection>()
        // Every continue-watching id is marked as used before any other row, so those titles move
        // to the end of the rows built after it.
        val cw = watchedItems.distinctBy { it.id }
        if (cw.isNotEmpty()) {
            usedIds.addAll(cw.map { it.id })
            sections += TvMediaSection("home_continue_watching", "Continue Watching", cw)
        }
        // The order of these calls sets which row claims an item first. Moving a row changes the
        // content of every row after it.
        val pm = prioritizeFresh(usedIds, popularMovies)
        if (pm.isNotEmpty()) sections += TvMediaSection("home_popular_movies", "Popular Movies", pm, hasMore = true)

        val ptv = prioritizeFresh(usedIds, popularTvSeries)
        if (ptv.isNotEmpty()) sections += TvMediaSection("home_popular_tv", "Popular TV Series", ptv, hasMore = true)

        val np = prioritizeFresh(usedIds, nowPlayingMovies)
        if (np.isNotEmpty()) sections += TvMediaSection("home_now_playing", "Now Playing & New Releases", np, hasMore = true)

        val tm = prioritizeFresh(usedIds, topRatedMovies)
        if (tm.isNotEmpty()) sections += TvMediaSection("home_top_movies", "Critically Acclaimed Movies", tm, hasMore = true)

        val ttv = prioritizeFresh(usedIds, topRatedTvSeries)
        if (ttv.isNotEmpty()) sections += TvMediaSection("home_top_tv", "Binge-Worthy Top TV", ttv, hasMore = true)

        // Genre sections
        StreamingGenre.entries
            .filter { it != StreamingGenre.ALL }
            .forEach { genre ->
                val combined = interleaveLists(
                    liveGenreMovies[genre].orEmpty(),
                    liveGenreTv[genre].orEmpty()
                ) + allMedia.filter { it.matchesGenre(genre) }
                // Live movies and live TV alternate first, then catalog matches follow. The first
                // copy of each id is kept.
                val distinctCombined = combined.distinctBy { it.id }
                val gen = prioritizeFresh(usedIds, distinctCombined)
                if (gen.isNotEmpty()) {
                    sections += TvMediaSection("home_genre_${genre.name}", genre.label, gen, hasMore = true)
                }
            }
        return sections
    }

    /**
     * Unlike the home tab, these rows share no used set, so the same movie can appear in several
     * rows.
     */
    private fun buildMovieSections(): List<TvMediaSection> {
        if (selectedGenre != StreamingGenre.ALL) {
            val items = (liveGenreMovies[selectedGenre].orEmpty() +
                allMovies.filter { it.matchesGenre(selectedGenre) }).distinctBy { it.id }
            return if (items.isNotEmpty()) {
                listOf(TvMediaSection("movies_genre_${selectedGenre.name}", "${selectedGenre.label} Movies", items, hasMore = true))
            } else emptyList()
        }

        val sections = mutableListOf<TvMediaSection>()
        // Only movie entries from the watch history appear in this tab's Continue Watching row.
        val cw = watchedItems.filter { it.type == MediaType.MOVIE }.distinctBy { it.id }
        if (cw.isNotEmpty()) sections += TvMediaSection("movies_continue_watching", "Continue Watching", cw)

        if (popularMovies.isNotEmpty()) sections += TvMediaSection("movies_popular", "Popular Blockbusters", popularMovies, hasMore = true)
        if (nowPlayingMovies.isNotEmpty()) sections += TvMediaSection("movies_now_playing", "Now Playing & New Films", nowPlayingMovies, hasMore = true)
        if (topRatedMovies.isNotEmpty()) sections += TvMediaSection("movies_top_rated", "Top Rated Cinema", topRatedMovies, hasMore = true)

        StreamingGenre.entries
            .filter { it != StreamingGenre.ALL }
            .forEach { genre ->
                val items = (liveGenreMovies[genre].orEmpty() + allMovies.filter { it.matchesGenre(genre) }).distinctBy { it.id }
                if (items.isNotEmpty()) sections += TvMediaSection("movies_genre_${genre.name}", "${genre.label} Movies", items, hasMore = true)
            }
        return sections
    }

    private fun buildTvSections(): List<TvMediaSection> {
        if (selectedGenre != StreamingGenre.ALL) {
            val items = (liveGenreTv[selectedGenre].orEmpty() +
                allTvShows.filter { it.matchesGenre(selectedGenre) }).distinctBy { it.id }
            return if (items.isNotEmpty()) {
                listOf(TvMediaSection("tv_genre_${selectedGenre.name}", "${selectedGenre.label} Series", items, hasMore = true))
            } else emptyList()
        }

        val sections = mutableListOf<TvMediaSection>()
        // Only TV entries from the watch history appear in this tab's Continue Watching row.
        val cw = watchedItems.filter { it.type == MediaType.TV }.distinctBy { it.id }
        if (cw.isNotEmpty()) sections += TvMediaSection("tv_continue_watching", "Continue Watching", cw)

        if (popularTvSeries.isNotEmpty()) sections += TvMediaSection("tv_popular", "Popular Series", popularTvSeries, hasMore = true)
        if (topRatedTvSeries.isNotEmpty()) sections += TvMediaSection("tv_top_rated", "Critically Acclaimed Series", topRatedTvSeries, hasMore = true)

        // Each genre row puts live TV first, then catalog matches, and the same title can also
        // appear in the popular or top-rated rows.
        StreamingGenre.entries
            .filter { it != StreamingGenre.ALL }
            .forEach { genre ->
                val items = (liveGenreTv[genre].orEmpty() + allTvShows.filter { it.matchesGenre(genre) }).distinctBy { it.id }
                if (items.isNotEmpty()) sections += TvMediaSection("tv_genre_${genre.name}", "${genre.label} Series", items, hasMore = true)
            }
        return sections
    }

    /**
     * Takes one item from each list in turn until both lists run out. For example, [m1, m2, m3]
     * and [t1] give [m1, t1, m2, m3]. The result is sized up front to hold both lists.
     */
    private fun interleaveLists(l1: List<MediaItem>, l2: List<MediaItem>): List<MediaItem> {
        val result = ArrayList<MediaItem>(l1.size + l2.size)
        val max = maxOf(l1.size, l2.size)
        for (i in 0 until max) {
            if (i < l1.size) result += l1[i]
            if (i < l2.size) result += l2[i]
        }
        return result
    }
}
