/*
 * Draws four full-screen TV screens: a browse home, search, a single-section grid and a title
 * details page. Each one takes its data as parameters and reports every user action through
 * callback lambdas, so the caller owns navigation, loading, searching and watchlist changes. The
 * browse screen places a left nav rail beside a content stage. That stage shows either a My List
 * grid or a lazy feed built from TvUiState, with a toast layered on top. The search, grid and
 * details screens each route the system back key to the same onBack as their Back pill. Only the
 * details screen keeps its own selection state, for season and episode.
 */
package com.example.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamingGenre
import com.example.tv.TvMediaSection
import com.example.tv.TvNavTab
import com.example.tv.TvUiState
import com.example.ui.components.MediaPosterImage
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold

/**
 * Takes the whole TvUiState and turns it into a rail plus a content stage. It mutates nothing:
 * tab, genre, retry, play, details, watchlist, view-all and load-more actions are handed straight
 * to the matching callback.
 */
@Composable
fun TvBrowseScreen(
    uiState: TvUiState,
    onSelectTab: (TvNavTab) -> Unit,
    onSelectGenre: (StreamingGenre) -> Unit,
    onOpenSearch: () -> Unit,
    onRetryCatalog: () -> Unit,
    onPlayNow: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    onViewAllSection: (TvMediaSection) -> Unit,
    onLoadMoreSection: (String) -> Unit,
) {
    // The content Box below takes weight(1f), so it fills whatever width is left after the rail
    // measures itself.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack),
    ) {
        // Left vertical navigation rail
        TvLeftNavRail(
            selectedTab = uiState.selectedTab,
            onSelectTab = onSelectTab,
            onOpenSearch = onOpenSearch,
        )

        // Primary Content Stage
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 18.dp, top = 16.dp, end = 24.dp, bottom = 0.dp),
        ) {
            // The MY_LIST tab replaces the feed entirely. Every other tab value renders the same
            // feed below, because nothing else in this function reads selectedTab.
            if (uiState.selectedTab == TvNavTab.MY_LIST) {
                // My List panel
                Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = "My List",
                        style = MaterialTheme.typography.headlineLarge,
                        color = PureWhite,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // An empty list shows a centred hint instead of an empty grid. The 48dp bottom
                    // padding lifts the hint slightly above the true centre.
                    if (uiState.myListItems.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Your TV watchlist is empty. Open any movie or series and select + My List.",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MutedSilver,
                            )
                        }
                    } else {
                        // Each column gets at least 148dp plus 14dp gaps. Three columns need
                        // 3*148+2*14 = 472dp and four need 634dp, so a 600dp-wide stage gets three
                        // columns.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(148.dp),
                            contentPadding = PaddingValues(bottom = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Items are keyed by id, so every id in myListItems must be unique.
                            // Compose throws when two lazy items share a key.
                            items(uiState.myListItems, key = { it.id }) { item ->
                                TvActionPillButton(
                                    text = item.title,
                                    onClick = { onOpenDetails(item) },
                                )
                            }
                        }
                    }
                }
            } else {
                // The feed order is fixed: optional notice, optional hero, genre row, then one
                // card per browse section. Each entry has its own key so scroll position survives
                // items appearing or disappearing.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    contentPadding = PaddingValues(bottom = 36.dp),
                ) {
                    // The notice row exists only while statusNotice is non-null. Clearing it
                    // removes the row and the retry button together.
                    if (uiState.statusNotice != null) {
                        item(key = "tv_notice") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(DeepCharcoal, RoundedCornerShape(10.dp))
                                    .border(1.dp, SubtleBorder, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    text = uiState.statusNotice,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = YellowGold,
                                )
                                // While isRefreshing is true only the label changes to
                                // "Refreshing…". The button is not disabled, so every press still
                                // calls onRetryCatalog.
                                TvActionPillButton(
                                    text = if (uiState.isRefreshing) "Refreshing…" else "Retry",
                                    icon = Icons.Default.Refresh,
                                    onClick = onRetryCatalog,
                                )
                            }
                        }
                    }

                    // The value is copied to a local val so the null check smart-casts it for the
                    // lambda below.
                    val hero = uiState.heroItem
                    if (hero != null) {
                        // The key embeds the hero id, so a new hero item replaces the old slot
                        // instead of reusing its state.
                        item(key = "tv_hero_${hero.id}") {
                            TvHeroStage(
                                hero = hero,
                                isInWatchlist = uiState.watchlistIds.contains(hero.id),
                                onPlayNow = onPlayNow,
                                onOpenDetails = onOpenDetails,
                                onToggleWatchlist = onToggleWatchlist,
                            )
                        }
                    }

                    // The whole genre strip is one feed item holding its own horizontal lazy list.
                    item(key = "tv_genre_row") {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Genres are keyed by name, so two genres with the same name in
                            // availableGenres would collide.
                            items(uiState.availableGenres, key = { it.name }) { genre ->
                                TvActionPillButton(
                                    text = genre.name,
                                    onClick = { onSelectGenre(genre) },
                                )
                            }
                        }
                    }

                    // Each section renders as one bordered card. "View All" passes the whole
                    // section object, while "Load More" passes only the section id string.
                    items(uiState.browseSections, key = { it.id }) { section ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(DeepCharcoal, RoundedCornerShape(10.dp))
                                .border(1.dp, SubtleBorder, RoundedCornerShape(10.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(
                                text = section.title,
                                color = PureWhite,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            TvActionPillButton(
                                text = "View All",
                                onClick = { onViewAllSection(section) },
                            )
                            // This nested row is horizontal inside a vertical list, so it scrolls
                            // on its own axis. Media ids must be unique within a section.
                            LazyRow {
                                items(items = section.items, key = { it.id }) { media ->
                                    TvActionPillButton(
                                        text = media.title,
                                        onClick = { onOpenDetails(media) },
                                    )
                                }
                            }
                            // Unlike TvSectionGridScreen, this button is shown for every section
                            // without checking hasMore.
                            TvActionPillButton(
                                text = "Load More",
                                onClick = { onLoadMoreSection(section.id) },
                            )
                        }
                    }
                }
            }

            // Overlay active toast
            if (uiState.toastMessage != null) {
                // The toast is declared last in the stage Box, so it draws above whichever branch
                // is showing. It is pinned to the bottom centre, 18dp up.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 18.dp)
                        .background(ElevatedCharcoal, RoundedCornerShape(10.dp))
                        .border(1.dp, YellowGold, RoundedCornerShape(10.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = uiState.toastMessage,
                        style = MaterialTheme.typography.labelLarge,
                        color = PureWhite,
                    )
                }
            }
        }
    }
}

/**
 * The search field is fully controlled: it shows the query it is given, and each edit only reaches
 * the screen again once the caller passes back a new query. The results grid shows whatever list
 * it receives, and isSearching only toggles a spinner.
 */
@Composable
fun TvSearchScreen(
    query: String,
    isSearching: Boolean,
    results: List<MediaItem>,
    onQueryChange: (String) -> Unit,
    onSelectMedia: (MediaItem) -> Unit,
    onBack: () -> Unit,
) {
    // The system back key and the Back pill both call onBack, so a back press during search never
    // falls through to the browse screen's handlers.
    BackHandler(onBack = onBack)

    // A fixed set of shortcut queries, rebuilt on each recomposition.
    val quickTags = listOf("Action", "Sci-Fi", "Marvel", "Anime", "Thriller", "Comedy")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack)
            .padding(horizontal = 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TvActionPillButton(
                text = "Back",
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onBack,
            )
            // onQueryChange fires for every keystroke with the full new text, not just the change.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("tv_search_input"),
                placeholder = {
                    Text(text = "Search", color = MutedSilver)
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = YellowGold,
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = PureWhite,
                    unfocusedTextColor = PureWhite,
                    focusedContainerColor = DeepCharcoal,
                    unfocusedContainerColor = DeepCharcoal,
                    focusedBorderColor = YellowGold,
                    unfocusedBorderColor = SubtleBorder,
                ),
            )

            // The spinner appears at the end of the header row only while isSearching is true.
            // Results stay visible underneath it.
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = YellowGold,
                    strokeWidth = 2.5.dp,
                )
            }
        }

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A tag is highlighted only when the query equals it exactly, so "action" does not
            // highlight "Action". Tapping a tag replaces the whole query with that tag.
            items(quickTags) { tag ->
                TvActionPillButton(
                    text = tag,
                    primary = query == tag,
                    onClick = { onQueryChange(tag) },
                )
            }
        }

        // isBlank treats a whitespace-only query as empty. For example, "  " shows "Trending
        // Searches", while the grid still shows the results list as given.
        Text(
            text = if (query.isBlank()) "Trending Searches" else "Results for \"$query\"",
            style = MaterialTheme.typography.titleLarge,
            color = PureWhite,
        )

        // weight(1f) gives the grid all remaining height below the header, tag row and title, so
        // only the grid scrolls.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(148.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(results, key = { it.id }) { media ->
                TvActionPillButton(text = media.title, onClick = { onSelectMedia(media) })
            }
        }
    }
}

/**
 * Shows one section's items in an adaptive grid with a full-width load-more footer. Loading is
 * left to the caller: isLoadingMore only changes the footer label, and isExhausted hides the
 * footer.
 */
@Composable
fun TvSectionGridScreen(
    section: TvMediaSection,
    isLoadingMore: Boolean,
    isExhausted: Boolean,
    onSelectMedia: (MediaItem) -> Unit,
    onLoadMore: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back key to the same onBack as the Back pill.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack)
            .padding(horizontal = 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TvActionPillButton(
                text = "Back",
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onBack,
            )
            Text(
                text = section.title,
                style = MaterialTheme.typography.headlineLarge,
                color = PureWhite,
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(148.dp),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(section.items, key = { it.id }) { media ->
                TvActionPillButton(text = media.title, onClick = { onSelectMedia(media) })
            }

            // The footer appears only when the section allows more and the caller has not marked
            // it exhausted. With hasMore true and isExhausted true, it is hidden.
            if (section.hasMore && !isExhausted) {
                // maxLineSpan makes the footer fill a whole grid row, for example all four columns
                // on a wide screen, so it always sits centred below the last item.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pressing again while loading still calls onLoadMore with the same
                        // section id. Only the text changes.
                        TvActionPillButton(
                            text = if (isLoadingMore) "Loading more titles…" else "Load More Titles",
                            onClick = { onLoadMore(section.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a title over its backdrop with play, watchlist, season, episode and related-title
 * controls. Season and episode choices are kept locally and passed to onPlay. The watchlist state
 * comes from the isInWatchlist parameter rather than from local state.
 */
@Composable
fun TvDetailsScreen(
    media: MediaItem,
    related: List<MediaItem>,
    isInWatchlist: Boolean,
    onPlay: (Int, Int) -> Unit,
    onSeasonChanged: (Int) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    onSelectRelated: (MediaItem) -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back key to the same onBack as the Back pill.
    BackHandler(onBack = onBack)

    // Keyed on media.id, so opening a different title, such as one from "More Like This", resets
    // the selection. It starts at the first listed season's number, or at 1 when there are no
    // seasons.
    var selectedSeason by remember(media.id) {
        mutableIntStateOf(media.seasons.firstOrNull()?.seasonNumber ?: 1)
    }
    // The episode starts at 1 and resets for each new media id.
    var selectedEpisode by remember(media.id) { mutableIntStateOf(1) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack),
    ) {
        // A blank backdropUrl (empty or whitespace only) falls back to posterUrl. The image covers
        // only the top-right 70% of the width and 62% of the height.
        MediaPosterImage(
            remoteUrl = media.backdropUrl.ifBlank { media.posterUrl },
            localDrawableRes = media.localBackdropRes,
            contentDescription = media.title,
            modifier = Modifier
                .fillMaxWidth(fraction = 0.7f)
                .fillMaxHeight(fraction = 0.62f)
                .align(Alignment.TopEnd),
            targetWidth = 780,
            targetHeight = 439,
        )

        // This overlay is opaque black at the left edge and fully transparent at the right. It
        // keeps the left-aligned text readable wherever it overlaps the backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.0f to PitchBlack,
                        0.42f to PitchBlack.copy(alpha = 0.94f),
                        0.85f to PitchBlack.copy(alpha = 0.55f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )

        // This overlay is clear for the top 35% and reaches solid black by 72%, blending the
        // backdrop's lower edge into the page.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        0.72f to PitchBlack,
                    ),
                ),
        )

        // Declared last, so the text column draws above both gradients. The padding comes after
        // verticalScroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TvActionPillButton(
                text = "Back",
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onBack,
            )

            Text(
                text = media.title,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 34.sp),
                color = PureWhite,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier
                        .background(YellowGold, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = PitchBlack,
                    )
                    // The rating is rounded to one decimal, so 8.46 shows as "8.5". String.format
                    // uses the default locale, so some locales print a comma instead of a point.
                    Text(
                        text = String.format("%.1f", media.rating),
                        style = MaterialTheme.typography.labelMedium,
                        color = PitchBlack,
                    )
                }
                Text(
                    text = "${media.releaseYear} • ${media.genre} • ${media.qualityBadge}",
                    style = MaterialTheme.typography.labelLarge,
                    color = YellowGold,
                )
            }

            Text(
                text = media.description,
                style = MaterialTheme.typography.bodyLarge,
                color = PureWhite.copy(alpha = 0.9f),
                modifier = Modifier.fillMaxWidth(fraction = 0.68f),
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // For non-TV media the label is "Play Movie", but onPlay still receives the
                // current season and episode values.
                TvActionPillButton(
                    text = if (media.type == MediaType.TV) "Play S$selectedSeason E$selectedEpisode" else "Play Movie",
                    icon = Icons.Default.PlayArrow,
                    primary = true,
                    onClick = { onPlay(selectedSeason, selectedEpisode) },
                    modifier = Modifier.testTag("tv_detail_play_button"),
                )
                // The label and icon follow isInWatchlist only. After a tap they change once the
                // caller passes a new value.
                TvActionPillButton(
                    text = if (isInWatchlist) "Saved to My List" else "+ My List",
                    icon = if (isInWatchlist) Icons.Default.Check else Icons.Default.Add,
                    onClick = { onToggleWatchlist(media) },
                )
            }

            // Season and episode pickers appear only for TV media that lists at least one season.
            if (media.type == MediaType.TV && media.seasons.isNotEmpty()) {
                // If no season matches selectedSeason, the first season's episodes are shown
                // instead.
                val currentSeasonInfo = media.seasons.firstOrNull {
                    it.seasonNumber == selectedSeason
                } ?: media.seasons.first()

                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Seasons",
                    style = MaterialTheme.typography.titleMedium,
                    color = PureWhite,
                )

                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Picking a season resets the episode to 1 and notifies the caller, but it
                    // does not start playback.
                    items(media.seasons, key = { it.seasonNumber }) { season ->
                        TvActionPillButton(
                            text = "Season ${season.seasonNumber}",
                            primary = season.seasonNumber == selectedSeason,
                            onClick = {
                                selectedSeason = season.seasonNumber
                                selectedEpisode = 1
                                onSeasonChanged(season.seasonNumber)
                            },
                        )
                    }
                }

                Text(
                    text = "Episodes",
                    style = MaterialTheme.typography.titleMedium,
                    color = PureWhite,
                )

                // A season reporting zero or negative episodes still shows a single E1 pill.
                val episodeCount = maxOf(currentSeasonInfo.episodeCount, 1)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Unlike a season tap, an episode tap both selects the episode and calls
                    // onPlay at once, using the season actually being displayed.
                    items((1..episodeCount).toList(), key = { it }) { episode ->
                        TvActionPillButton(
                            text = "E$episode",
                            primary = episode == selectedEpisode,
                            onClick = {
                                selectedEpisode = episode
                                onPlay(currentSeasonInfo.seasonNumber, episode)
                            },
                        )
                    }
                }
            }

            // The related section appears only when the list is non-empty. A selection goes to the
            // caller, which decides whether to show that title.
            if (related.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "More Like This",
                    style = MaterialTheme.typography.titleLarge,
                    color = PureWhite,
                )

                LazyRow(
                    contentPadding = PaddingValues(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    items(related, key = { it.id }) { relatedMedia ->
                        TvActionPillButton(
                            text = relatedMedia.title,
                            onClick = { onSelectRelated(relatedMedia) },
                        )
                    }
                }
            }
        }
    }
}
