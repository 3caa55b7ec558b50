/*
 * One test per job of the app, through MainActivity as Robolectric creates it, with the TMDB and
 * Supabase stand-ins of stubs/ running. Titles such as "Harbor Lights" come only from the stand-ins'
 * data; "The Lantern Keeper" only from the built-in catalogue. Then the view-model and store rules
 * that the jobs rest on.
 */
package com.example.tv

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.CatalogCacheStore
import com.example.data.FallbackCatalog
import com.example.data.TmdbCatalogBundle
import com.example.model.MediaItem
import com.example.model.StreamingGenre
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The qualifiers fix a 1280 by 2400 dp screen at mdpi, so every test sees the same layout size.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp-mdpi")
class JobsTest {
    /**
     * The empty rule starts no activity of its own. It finds the Compose content of the
     * MainActivity that launch starts through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Stubs.use runs before the launch, so the chosen services are set when MainActivity starts.
     * Both are on by default.
     */
    private fun launch(tmdb: Boolean = true, supabase: Boolean = true) {
        Stubs.use(tmdb, supabase)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The store test never calls launch, so scenario may still be uninitialized here.
     */
    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** Runs the main looper between checks, so that results posted back from other threads arrive. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { shows(text) }
    /** Waits for the whole live bundle; rows from the stores of earlier tests may show before it. */
    private fun live() = until { viewModel().uiState.value.liveGenreMovies.isNotEmpty() }
    /**
     * Clicks the first matching node. Where several nodes share a label, as Load More does, a test
     * indexes them itself.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick().also { compose.waitForIdle() }
    /**
     * onActivity runs the block on the main thread and returns after it, so vm is assigned before
     * the return. The provider gives the model held in the activity's ViewModelStore.
     */
    private fun viewModel(): TvViewModel {
        lateinit var vm: TvViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[TvViewModel::class.java] }
        return vm
    }
    /** Starts the app on the live catalogue and plays the hero in the embed player; returns the hero. */
    private fun playHero(): MediaItem {
        launch()
        live()
        // The live load must have set a hero; the !! fails the test otherwise.
        val hero = viewModel().uiState.value.heroItem!!
        click("Play")
        waitFor("EMBED MODE")
        return hero
    }
    private fun webView(): WebView? {
        var found: WebView? = null
        // Walks depth-first from the decor view. If there are several WebViews, the last one
        // reached is kept; null means none is attached.
        fun walk(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    @Test fun job1_homeShowsLiveRowsAndHero() {
        launch()
        live()
        assertTrue(shows("Harbor Lights") && shows("Popular Movies") && shows("Play") && shows("Details"))
        assertTrue(viewModel().uiState.value.liveTrending.isNotEmpty())
    }

    @Test fun job2_railSwitchesTabs() {
        launch()
        live()
        click("TV Shows")
        // Waiting for the movie title to vanish shows the switch took effect before the series
        // title is checked.
        until { !shows("Harbor Lights") }
        assertTrue(shows("Northern Signal"))
        click("My List")
        // Checking selectedTab confirms the rail click chose MY_LIST, not only that the series
        // rows are gone.
        until { !shows("Popular Series") && viewModel().uiState.value.selectedTab == TvNavTab.MY_LIST }
    }

    @Test fun job3_genreChipFilters() {
        launch()
        live()
        click("DOCUMENTARY")
        waitFor("Voices Under Ice")
        assertTrue(!shows("Harbor Lights"))
    }

    @Test fun job4_failureFallsBackAndRetryRefreshes() {
        // Only the movie service is down, so the catalogue still comes from Supabase and a status
        // notice is raised.
        launch(tmdb = false)
        until { viewModel().uiState.value.statusNotice != null }
        assertEquals(com.example.data.CatalogDataSource.LIVE_SUPABASE, viewModel().uiState.value.catalogSource)
        waitFor("Harbor Lights")
        // Calling Stubs.use() with its defaults turns both services back on before Retry, so the
        // retry succeeds, shows a toast and clears the notice.
        Stubs.use()
        click("Retry")
        until { ShadowToast.getTextOfLatestToast() == "Live catalog refreshed" }
        until { viewModel().uiState.value.statusNotice == null }
    }

    @Test fun job5_loadMoreAddsAPage() {
        launch()
        live()
        val vm = viewModel()
        val before = vm.uiState.value.livePopularMovies.size
        // The section's position in browseSections picks the matching Load More button. This
        // relies on every section showing one button, in the same order.
        val index = vm.uiState.value.browseSections.indexOfFirst { it.title == "Popular Movies" }
        compose.onAllNodesWithText("Load More")[index].performClick()
        until { vm.uiState.value.livePopularMovies.size > before }
    }

    @Test fun job6_viewAllOpensGrid() {
        launch()
        live()
        // The grid replaces the home screen: Back shows and the hero's Play button does not.
        click("View All")
        waitFor("Back")
        assertTrue(!shows("Play"))
    }

    @Test fun job7_searchMergesLiveResults() {
        launch()
        live()
        click("Search")
        compose.onNodeWithTag("tv_search_input").performTextInput("ledger")
        waitFor("Shadow Ledger")
    }

    @Test fun job8_detailsLoadSeasonsAndEpisodes() {
        launch()
        live()
        // The season checks below hold only if the live hero is this series.
        assertEquals("Northern Signal", viewModel().uiState.value.heroItem!!.title)
        click("Details")
        waitFor("Season 2")
        assertTrue(shows("E4"))
        click("Season 2")
        // Season 1 lists an E4 and season 2 has an E3 but no E4, so E4 vanishing while E3 stays
        // shows that the season switched.
        until { !shows("E4") && shows("E3") }
        assertTrue(shows("More Like This") && shows("Play S2 E1"))
    }

    @Test fun job9_myListAddsAndShows() {
        launch()
        live()
        val hero = viewModel().uiState.value.heroItem!!.title
        click("+ My List")
        waitFor("Saved to My List")
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty().isNotEmpty())
        click("My List")
        until { compose.onAllNodesWithText(hero).fetchSemanticsNodes().isNotEmpty() && !shows("Popular Movies") }
    }

    @Test fun job10_playerLoadsEmbedAndSwitchesServer() {
        val hero = playHero()
        // The first argument tracks the server: 0 here, then 1 and 3 in the tests below. Playback
        // starts on 0.
        assertEquals(hero.buildEmbedUrl(0, 1, 1), shadowOf(webView()).lastLoadedUrl)
        // The button labelled with the current server moves to the next one, after which it reads
        // Server 2.
        click("Server 1")
        waitFor("Server 2")
        until { shadowOf(webView()).lastLoadedUrl == hero.buildEmbedUrl(1, 1, 1) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Popular Movies")
    }

    /**
     * A minimal main-frame GET with no headers, enough for the WebViewClient callbacks invoked
     * directly below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /** The page of the embed player requests url, as a page that plays a direct stream does. */
    private fun pageRequests(url: String) {
        val web = webView()!!
        scenario.onActivity { shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url)) }
    }

    @Test fun playerSwitchesOnErrorsThenShowsThePanelAndFallsBackFromSniffedStreams() {
        val hero = playHero()
        fun serverFails() {
            val web = webView()!!
            val error = WebResourceResponse("text/html", "UTF-8", 500, "Server Error", emptyMap(), null)
            scenario.onActivity { shadowOf(web).webViewClient.onReceivedHttpError(web, request(shadowOf(web).lastLoadedUrl), error) }
            compose.waitForIdle()
        }
        // Each HTTP error on the loaded URL moves the player one server on: from 0 to 1, 2, then
        // 3.
        repeat(3) { serverFails() }
        assertEquals(hero.buildEmbedUrl(3, 1, 1), shadowOf(webView()).lastLoadedUrl)
        // A failure on index 3 switches no further; it shows the error panel with the HTTP status.
        serverFails()
        waitFor("Unable to play stream (HTTP 500)")
        click("Retry")
        until { !shows("Unable to play stream (HTTP 500)") }
        // A .m3u8 request from the page counts as a sniffed stream and hands playback to the
        // native player.
        pageRequests("https://cdn.example/v/master.m3u8")
        // The native player takes the stream, fails to load it here, and hands back to the WebView.
        until { ShadowLog.getLogsForTag("TvPlayer").any { it.msg.startsWith("Native ExoPlayer fallback to WebView") } }
        assertTrue(ShadowLog.getLogsForTag("TvPlayer").any { it.msg == "Switching to Native ExoPlayer: https://cdn.example/v/master.m3u8" })
        waitFor("EMBED MODE")
    }

    @Test fun playerMovesOnWhenAServerKeepsLoading() {
        val hero = playHero()
        // Advances the Compose clock 21 s with no load result. That passes the point where the
        // player gives up on a loading server and moves to index 1.
        compose.mainClock.advanceTimeBy(21_000)
        until { shadowOf(webView()).lastLoadedUrl == hero.buildEmbedUrl(1, 1, 1) }
    }

    @Test fun job11_progressShowsInContinueWatching() {
        launch()
        live()
        val vm = viewModel()
        val media: MediaItem = vm.uiState.value.popularMovies.first { it.title == "Harbor Lights" }
        // Records 60 s of a 600 s title at S1 E1. The test then waits on getResumeProgress before
        // checking Continue Watching.
        vm.recordWatchedProgress(media, 60_000L, 600_000L, 1, 1)
        until { vm.getResumeProgress(media.id)?.positionMs == 60_000L }
        assertTrue(media.id in vm.uiState.value.browseSections.first { it.title == "Continue Watching" }.items.map { it.id })
        assertTrue(shows("Continue Watching"))
    }

    @Test fun nativePlayerResumesTheSavedPosition() {
        launch()
        live()
        val vm = viewModel()
        val hero = vm.uiState.value.heroItem!!
        // A duration of 0 is saved here. The final check sees 100 s only once the native player
        // reports the real duration.
        vm.recordWatchedProgress(hero, 60_000L, 0L, 1, 1)
        until { vm.getResumeProgress(hero.id)?.positionMs == 60_000L }
        click("Play")
        waitFor("EMBED MODE")
        // 100 s of silent 8 kHz 16-bit mono WAV, which ExoPlayer plays without a decoder. From its
        // start only the first 5 s arrive, then the server holds the line; a request from an offset
        // (a seek) gets the whole file at once.
        val pcm = 8_000 * 2 * 100
        // The 44-byte header holds the RIFF size 36 + pcm, a 16-byte PCM fmt chunk (format 1,
        // mono, 8,000 Hz, 16,000 bytes/s, block 2, 16 bits) and the data size. At 16,000 bytes/s,
        // pcm is 1,600,000 bytes and 80,000 bytes are 5 s.
        val wav = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm).array()
        val hold = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/clip.mp4") { exchange ->
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
            // The Range start picks the body. For example, bytes=960044- gives from = 960,044 and
            // the whole file; no Range gives 0, so only 44 + 80,000 bytes are sent before the
            // wait.
            exchange.sendResponseHeaders(200, wav.size.toLong())
            runCatching {
                exchange.responseBody.write(wav, 0, if (from > 0L) wav.size else 44 + 80_000)
                if (from == 0L) hold.await()
                exchange.close()
            }
        }
        server.start()
        try {
            pageRequests("http://127.0.0.1:${server.address.port}/clip.mp4")
            // Only the resumed player gets past the first 5 s, to the end of the stream.
            until { vm.getResumeProgress(hero.id)?.durationMs == 100_000L }
            assertTrue(vm.getResumeProgress(hero.id)!!.positionMs >= 60_000L)
        } finally {
            // Releasing the latch lets a held handler finish before the server stops, so no pool
            // thread stays blocked.
            hold.countDown()
            server.stop(0)
        }
    }

    @Test fun job12_cachedCatalogShownAtNextStart() {
        launch()
        live()
        val cache = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "catalog_cache.json")
        // Waits until the live bundle is on disk before closing.
        until { cache.exists() }
        scenario.close()
        // With both services off, the next start must show the cached live title and not the
        // built-in catalogue's title.
        launch(tmdb = false, supabase = false)
        until { shows("Harbor Lights") && !shows("The Lantern Keeper") }
    }

    // The view-model and store rules the jobs rest on.

    @Test fun pagingMarksOnlyTheLoadedSectionIdExhausted() {
        launch()
        live()
        val vm = viewModel()
        // Two loads grow the popular movies to 15, then 17 items. Each one must finish before the
        // next call.
        for (size in listOf(15, 17)) {
            vm.loadMoreForSection("movies_popular")
            until { vm.uiState.value.livePopularMovies.size == size && !vm.uiState.value.isLoadingMore }
        }
        vm.loadMoreForSection("movies_popular")
        until { "movies_popular" in vm.uiState.value.exhaustedSections }
        // An id that matches no section is marked exhausted too, while home_popular_movies stays
        // unmarked.
        vm.loadMoreForSection("home_genre_NOPE")
        until { "home_genre_NOPE" in vm.uiState.value.exhaustedSections }
        assertTrue("home_popular_movies" !in vm.uiState.value.exhaustedSections)
    }

    @Test fun failedRetryKeepsTheLiveCatalogAndToastsTheReason() {
        launch()
        live()
        val vm = viewModel()
        // The services go down after a successful live load. The user retry must toast the reason,
        // raise no status notice and keep the live rows.
        Stubs.use(tmdb = false)
        vm.refreshCatalog(isUserRetry = true)
        until { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Network error") }
        assertEquals(null, vm.uiState.value.statusNotice)
        assertTrue(shows("Harbor Lights"))
    }

    @Test fun blankQueryClearsLiveResultsAtOnce() {
        launch()
        val vm = viewModel()
        vm.updateSearchQuery("ledger")
        until { vm.uiState.value.liveSearchResults.isNotEmpty() }
        // A blank query must clear the results and the searching flag after one idle pass, with no
        // waiting for a search call.
        vm.updateSearchQuery("   ")
        compose.waitForIdle()
        assertTrue(vm.uiState.value.liveSearchResults.isEmpty() && !vm.uiState.value.isSearchingLive)
    }

    @Test fun storesKeepWatchlistProgressAndCatalogue() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // toggle returns true when it adds an id and false when it removes it. A fresh store
        // instance reads the saved set.
        assertTrue(TvWatchlistStore(context).toggle("rule_item"))
        assertTrue("rule_item" in TvWatchlistStore(context).watchlistIds.first())
        assertTrue(!TvWatchlistStore(context).toggle("rule_item"))

        // The destructuring needs at least two built-in items and throws otherwise.
        val (first, second) = FallbackCatalog.items
        val watched = TvWatchedStore(context)
        watched.upsertProgress(first, 1_000L, 9_000L, 1, 1)
        watched.upsertProgress(second, 2_000L, 9_000L, 1, 1)
        // Upserting first again moves it ahead of second, clamps -3 ms to 0, and stores season 0
        // as 1 with episode 2.
        watched.upsertProgress(first, -3L, 9_000L, 0, 2)
        val progress = TvWatchedStore(context).watchedProgress.first()
        assertEquals(listOf(first.id, second.id), progress.take(2).map { it.media.id })
        assertEquals(Triple(0L, 1, 2), progress[0].let { Triple(it.positionMs, it.season, it.episode) })
        assertEquals(first.streamUrl, progress[0].media.streamUrl)

        val bundle = TmdbCatalogBundle(trending = FallbackCatalog.items, genreMovies = mapOf(StreamingGenre.DRAMA to listOf(first)))
        CatalogCacheStore(context).save(bundle)
        // The bundle survives a save and load unchanged; unreadable JSON loads as null instead of
        // throwing.
        assertEquals(bundle, CatalogCacheStore(context).load())
        File(context.filesDir, "catalog_cache.json").writeText("{broken")
        assertEquals(null, CatalogCacheStore(context).load())
    }
}
