/*
 * The rules the jobs rest on that need no Android host: the player's URL rules, embed URLs, the
 * screens' sections and hero, and the repositories against the stand-ins of stubs/.
 */
package com.example.tv

import com.example.data.CatalogDataSource
import com.example.data.FallbackCatalog
import com.example.data.SupabaseCatalogRepository
import com.example.data.TmdbFetchResult
import com.example.data.TmdbRepository
import com.example.model.MediaType
import com.example.model.StreamingGenre
import com.example.tv.ui.formatTime
import com.example.tv.ui.isDirectStreamUrl
import com.example.tv.ui.isKnownTvAdHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The two repository tests change the system properties the repositories read and restore the
 * Stubs defaults in finally, so each test starts from the same settings whatever order JUnit
 * picks.
 */
class RulesTest {
    @Test fun playerTellsStreamsAndAdHostsAndFormatsTime() {
        // A direct stream is an http or https URL whose path, before any query, ends in .m3u8 or
        // .mp4 in any letter case; an ftp scheme or a trailing .html rules it out.
        assertTrue(isDirectStreamUrl("https://cdn.example/v/master.m3u8?token=1"))
        assertTrue(isDirectStreamUrl("http://cdn.example/movie.MP4"))
        assertFalse(isDirectStreamUrl("https://alpha-embed.example/embed/movie/5101"))
        assertFalse(isDirectStreamUrl("ftp://cdn.example/movie.mp4"))
        assertFalse(isDirectStreamUrl("https://cdn.example/movie.mp4.html"))
        // An ad host matches itself and its subdomains, not a longer name that merely ends the
        // same way.
        assertTrue(isKnownTvAdHost("doubleclick.net") && isKnownTvAdHost("ads.doubleclick.net"))
        assertFalse(isKnownTvAdHost("notdoubleclick.net"))
        // The input is milliseconds: -5 clamps to 0:00, 65_000 is 65 s, and 3_725_000 is 3725 s,
        // which adds an hour field.
        assertEquals(listOf("0:00", "1:05", "1:02:05"), listOf(-5L, 65_000L, 3_725_000L).map(::formatTime))
    }

    @Test fun embedUrlFollowsServerAndType() {
        // The first movie and show have ids 900001 and 900101; the movie URL drops the season and
        // episode arguments.
        val movie = FallbackCatalog.items.first { it.type == MediaType.MOVIE }
        val show = FallbackCatalog.items.first { it.type == MediaType.TV }
        assertEquals("https://alpha-embed.example/embed/movie/900001", movie.buildEmbedUrl(0, 2, 3))
        assertEquals("https://delta-embed.example/player/tv/900101?season=2&episode=3", show.buildEmbedUrl(3, 2, 3))
    }

    @Test fun sectionsAndHeroFollowTabGenreAndQuery() {
        val home = TvUiState()
        assertEquals("The Lantern Keeper", home.heroItem!!.title)
        assertEquals(MediaType.TV, home.copy(selectedTab = TvNavTab.TV_SHOWS).heroItem!!.type)
        assertEquals("Wild Rivers", home.copy(selectedTab = TvNavTab.TV_SHOWS, selectedGenre = StreamingGenre.DOCUMENTARY).heroItem!!.title)
        assertTrue(home.copy(selectedTab = TvNavTab.MY_LIST).browseSections.isEmpty())
        // Any watched entry puts Continue Watching first; on the TV tab that row's id gets the tv_
        // prefix.
        val watched = home.copy(watchedProgress = listOf(TvWatchedProgress(FallbackCatalog.items[7], 5_000L)))
        assertEquals("Continue Watching", watched.browseSections.first().title)
        assertEquals(listOf("tv_continue_watching"), watched.copy(selectedTab = TvNavTab.TV_SHOWS).browseSections.take(1).map { it.id })
        assertTrue(home.copy(selectedTab = TvNavTab.MOVIES, selectedGenre = StreamingGenre.HORROR).browseSections.single().items.all { it.title == "The Quiet Floor" })
        // A query of only spaces counts as empty and shows trending; crime finds two titles
        // without that word, so search looks past titles.
        assertEquals(home.trendingItems, home.copy(searchQuery = "   ").filteredSearchResults)
        assertEquals(listOf("Iron Harbor", "Northbound"), home.copy(searchQuery = "crime").filteredSearchResults.map { it.title })
    }

    /**
     * One repository instance sees each later settings change, so it reads the settings per call,
     * not when built.
     */
    @Test fun tmdbRepositoryMapsRepliesAndReportsFailures() = runBlocking {
        val repository = TmdbRepository()
        try {
            Stubs.use()
            val found = repository.searchMedia("ledger").single()
            assertEquals(listOf("tmdb_tv_6211", "Shadow Ledger", MediaType.TV), listOf(found.id, found.title, found.type))
            // Poster URLs join tmdb.imageBase, the w500 size and the path the stub sends.
            assertTrue(found.posterUrl.startsWith("http://127.0.0.1:${Stubs.tmdbPort}/images/w500/"))
            assertEquals(listOf(1, 2), repository.fetchTvSeasons(6201).map { it.seasonNumber })
            assertTrue(repository.fetchGenrePage(StreamingGenre.DOCUMENTARY, null, 1).all { it.matchesGenre(StreamingGenre.DOCUMENTARY) })

            System.setProperty("tmdb.apiKey", "wrong-key")
            // The stub answers the wrong key with 401, reported here as HTTP 401, while
            // searchMedia turns the same failure into an empty list.
            assertEquals(TmdbFetchResult.Failure("HTTP 401"), repository.fetchLiveCatalog {})
            assertTrue(repository.searchMedia("ledger").isEmpty())
            System.setProperty("tmdb.apiKey", "")
            assertEquals(TmdbFetchResult.Failure("TMDB API key not configured"), repository.fetchLiveCatalog {})
            Stubs.use(tmdb = false)
            // Port 1 has no listener, so the connection itself fails.
            val unreachable = repository.fetchLiveCatalog {} as TmdbFetchResult.Failure
            assertTrue(unreachable.reason, unreachable.reason.startsWith("Network error"))
        } finally {
            Stubs.use()
        }
    }

    @Test fun supabaseRowsElseTheBuiltInCatalogue() = runBlocking {
        val repository = SupabaseCatalogRepository()
        try {
            Stubs.use()
            val live = repository.loadCatalog()
            assertEquals(CatalogDataSource.LIVE_SUPABASE, live.source)
            assertTrue(live.items.any { it.title == "Harbor Lights" })
            System.setProperty("supabase.key", "wrong-key")
            // A wrong key gets 401 from the stub and loadCatalog falls back; with no URL its items
            // are the built-in catalogue.
            assertEquals(CatalogDataSource.PREVIEW_FALLBACK, repository.loadCatalog().source)
            Stubs.use(supabase = false)
            assertEquals(FallbackCatalog.items, repository.loadCatalog().items)
        } finally {
            Stubs.use()
        }
    }
}
