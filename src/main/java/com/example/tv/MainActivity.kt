/*
 * Builds TvViewModel with its repositories and stores through a hand-written factory, then renders
 * one screen at a time from the view model's state. Navigation is a list of TvScreen entries held
 * in composition: an empty list shows Browse, open appends a screen and back drops the last one.
 * Each screen reads uiState or the seasons cache and sends user actions back as view model calls.
 */
package com.example.tv

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.CatalogCacheStore
import com.example.data.SupabaseCatalogRepository
import com.example.data.TmdbRepository
import com.example.model.MediaItem
import com.example.tv.ui.TvBrowseScreen
import com.example.tv.ui.TvDetailsScreen
import com.example.tv.ui.TvPlayerScreen
import com.example.tv.ui.TvSearchScreen
import com.example.tv.ui.TvSectionGridScreen

/** The screens above Browse; back returns to the one below. */
private sealed interface TvScreen {
    data object Search : TvScreen
    data class Section(val sectionId: String) : TvScreen
    data class Details(val media: MediaItem) : TvScreen
    /**
     * Carries a season and an episode even for movies, where they are still passed to the player
     * and to progress saving.
     */
    data class Player(val media: MediaItem, val season: Int, val episode: Int) : TvScreen
}

class MainActivity : ComponentActivity() {
    /**
     * create ignores modelClass and always builds TvViewModel, so the unchecked cast only holds
     * when that class is requested.
     */
    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvViewModel(
            TmdbRepository(),
            SupabaseCatalogRepository(),
            CatalogCacheStore(applicationContext),
            TvWatchlistStore(applicationContext),
            TvWatchedStore(applicationContext),
        ) as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TvApp(viewModel(factory = factory)) }
    }
}

@Composable
private fun TvApp(viewModel: TvViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val seasonsCache by viewModel.tvSeasonsCache.collectAsState()
    // Held with remember, not rememberSaveable, so recreating the activity starts again at Browse.
    var stack by remember { mutableStateOf(listOf<TvScreen>()) }
    val open = { screen: TvScreen -> stack = stack + screen }
    val back = { stack = stack.dropLast(1) }
    val openDetails = { media: MediaItem -> open(TvScreen.Details(media)) }

    val context = LocalContext.current
    // Keyed on the message, so each change to a non-null message shows one toast and then calls
    // clearToast.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    when (val screen = stack.lastOrNull()) {
        // Play now starts at the saved season and episode, or at 1 and 1 when nothing is saved.
        null -> TvBrowseScreen(
            uiState = uiState,
            onSelectTab = viewModel::selectTab,
            onSelectGenre = viewModel::selectGenre,
            onOpenSearch = { open(TvScreen.Search) },
            onRetryCatalog = { viewModel.refreshCatalog(isUserRetry = true) },
            onPlayNow = { media ->
                val resume = viewModel.getResumeProgress(media.id)
                open(TvScreen.Player(media, resume?.season ?: 1, resume?.episode ?: 1))
            },
            onOpenDetails = openDetails,
            onToggleWatchlist = viewModel::toggleWatchlist,
            onViewAllSection = { open(TvScreen.Section(it.id)) },
            onLoadMoreSection = viewModel::loadMoreForSection,
        )
        TvScreen.Search -> TvSearchScreen(
            query = uiState.searchQuery,
            isSearching = uiState.isSearchingLive,
            results = uiState.filteredSearchResults,
            onQueryChange = viewModel::updateSearchQuery,
            onSelectMedia = openDetails,
            onBack = back,
        )
        is TvScreen.Section -> {
            // The section is looked up by id on every composition, so items added by
            // loadMoreForSection appear. If the id is gone, back() pops the entry during
            // composition.
            val section = uiState.browseSections.find { it.id == screen.sectionId }
            if (section == null) back() else TvSectionGridScreen(
                section = section,
                isLoadingMore = uiState.isLoadingMore,
                isExhausted = screen.sectionId in uiState.exhaustedSections,
                onSelectMedia = openDetails,
                onLoadMore = viewModel::loadMoreForSection,
                onBack = back,
            )
        }
        is TvScreen.Details -> {
            // Keyed on the media id, so the load is requested once each time a different item is
            // opened.
            LaunchedEffect(screen.media.id) { viewModel.loadTvSeasonsIfNeeded(screen.media) }
            // Seasons cached under the tmdbId replace the item's own list. Without a cache entry,
            // the item is shown as it was opened.
            val media = seasonsCache[screen.media.tmdbId]?.let { screen.media.copy(seasons = it) } ?: screen.media
            // related lists up to 12 other items whose genre string is exactly equal, so "Drama,
            // Crime" matches only "Drama, Crime".
            TvDetailsScreen(
                media = media,
                related = uiState.allMedia.filter { it.id != media.id && it.genre == media.genre }.take(12),
                isInWatchlist = media.id in uiState.watchlistIds,
                onPlay = { season, episode -> open(TvScreen.Player(media, season, episode)) },
                onSeasonChanged = { viewModel.loadSeasonEpisodes(media.tmdbId, it) },
                onToggleWatchlist = viewModel::toggleWatchlist,
                onSelectRelated = openDetails,
                onBack = back,
            )
        }
        is TvScreen.Player -> {
            // Saved progress is used only for the episode being opened. Values below 1 count as 1,
            // so a movie opened as 0/0 matches progress saved as 1/1.
            val resume = viewModel.getResumeProgress(screen.media.id)
                ?.takeIf { it.season == screen.season.coerceAtLeast(1) && it.episode == screen.episode.coerceAtLeast(1) }
            TvPlayerScreen(
                media = screen.media,
                initialSeason = screen.season,
                initialEpisode = screen.episode,
                initialPositionMs = resume?.positionMs ?: 0L,
                onProgressUpdate = { position, duration, season, episode ->
                    viewModel.recordWatchedProgress(screen.media, position, duration, season, episode)
                },
                onBack = back,
            )
        }
    }
}
