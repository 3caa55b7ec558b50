/*
 * The left rail: one entry per TvNavTab. SEARCH opens the search screen, every other entry
 * selects its tab. The selected entry sits on a lighter background with a gold icon and label.
 */
package com.example.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.tv.TvNavTab
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PureWhite
import com.example.ui.theme.YellowGold

/**
 * The rail keeps no state. selectedTab only drives the highlight, and a click reports upward
 * without changing it, so the highlight moves only when the caller passes a new tab.
 */
@Composable
fun TvLeftNavRail(
    selectedTab: TvNavTab,
    onSelectTab: (TvNavTab) -> Unit,
    onOpenSearch: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(180.dp)
            .background(DeepCharcoal)
            .padding(horizontal = 12.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Entries follow the declaration order of TvNavTab. The when below has no else branch, so
        // a new tab constant without a label and icon here fails to compile.
        TvNavTab.entries.forEach { tab ->
            val (label, icon) = when (tab) {
                TvNavTab.HOME -> "Home" to Icons.Default.Home
                TvNavTab.MOVIES -> "Movies" to Icons.Default.Movie
                TvNavTab.TV_SHOWS -> "TV Shows" to Icons.Default.Tv
                TvNavTab.MY_LIST -> "My List" to Icons.Default.Bookmark
                TvNavTab.SEARCH -> "Search" to Icons.Default.Search
            }
            // SEARCH is highlighted if the caller passes it, although clicking it calls
            // onOpenSearch and never onSelectTab.
            val selected = tab == selectedTab
            // One shape serves both the selected background and the control's clip, tint and
            // border, so their corners line up.
            val shape = RoundedCornerShape(10.dp)
            // The selected background sits on the modifier passed in, so TvFocusableControl's
            // focus tint draws over it. A focused, selected entry shows 22% gold over
            // ElevatedCharcoal.
            TvFocusableControl(
                onClick = { if (tab == TvNavTab.SEARCH) onOpenSearch() else onSelectTab(tab) },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (selected) ElevatedCharcoal else Color.Transparent, shape),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                shape = shape,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The icon has no content description because the Text beside it carries the
                    // same label.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = if (selected) YellowGold else MutedSilver,
                        modifier = Modifier.size(20.dp),
                    )
                    // Unselected labels are white while their icons stay MutedSilver; selection
                    // turns both gold.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (selected) YellowGold else PureWhite,
                    )
                }
            }
        }
    }
}
