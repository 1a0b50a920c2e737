/*
 * Draws the navigator as one scrolling column from lists and ids that the caller keeps. The panel
 * holds no state of its own: each tap goes out through a callback, and the caller does the loading
 * and selection. Every row goes through NavigatorItem with two flags: selected paints the gold
 * background, and current adds the play mark.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoCategory
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.ui.screens.RoyalGold

/**
 * Side panel of the series player: the provider's categories, the series of the chosen category,
 * and the seasons and episodes of the chosen series. Chosen items are highlighted; the ones
 * playing now carry a ▶.
 */
@Composable
fun QuickSeriesNavigatorPanel(
    categories: List<GeoCategory>,
    currentCategoryId: String,
    selectedCategoryId: String?,
    seriesInCategory: List<GeoSeries>,
    selectedSeriesId: Int?,
    currentSeriesId: Int,
    currentEpisodeId: String,
    episodesBySeason: Map<Int, List<GeoEpisode>>,
    selectedSeason: Int?,
    isLoadingSeries: Boolean,
    isLoadingEpisodes: Boolean,
    onCategorySelected: (String) -> Unit,
    onSeriesSelected: (Int) -> Unit,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (GeoEpisode) -> Unit,
    isLocked: Boolean,
    onLockToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier.width(260.dp).fillMaxHeight(), color = Color.Black.copy(alpha = 0.85f)) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(start = 12.dp, top = 64.dp, end = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Quick Navigator", color = RoyalGold, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // isLocked only changes the icon's tint and description here, and onLockToggle
                // leaves the effect to the caller.
                IconButton(onClick = onLockToggle) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = if (isLocked) "Unlock Navigator" else "Lock Navigator",
                        tint = if (isLocked) RoyalGold else Color.Gray
                    )
                }
            }
            SectionTitle("Categories")
            categories.forEach {
                // The highlight goes to the chosen category, or to the playing one while nothing
                // is chosen, and the play mark stays on the playing one. For example, with "10"
                // playing and "20" chosen, 20 is highlighted and 10 is marked.
                NavigatorItem(it.category_name, it.category_id == (selectedCategoryId ?: currentCategoryId), it.category_id == currentCategoryId) {
                    onCategorySelected(it.category_id)
                }
            }
            SectionTitle("Series")
            // The spinner sits above the old list, which stays drawn until the caller replaces it.
            if (isLoadingSeries) LoadingMark()
            seriesInCategory.forEach {
                NavigatorItem(it.name, it.series_id == (selectedSeriesId ?: currentSeriesId), it.series_id == currentSeriesId) {
                    onSeriesSelected(it.series_id)
                }
            }
            SectionTitle("Seasons")
            if (isLoadingEpisodes) LoadingMark()
            // Seasons appear in the map's own iteration order. A season gets the play mark when it
            // holds the playing episode, even if another season is highlighted.
            episodesBySeason.forEach { (season, episodes) ->
                NavigatorItem("Season $season", season == selectedSeason, episodes.any { it.episode_id == currentEpisodeId }) {
                    onSeasonSelected(season)
                }
            }
            SectionTitle("Episodes")
            // A null selectedSeason finds no entry, so no episodes show until a season is chosen.
            episodesBySeason[selectedSeason].orEmpty().forEach {
                val current = it.episode_id == currentEpisodeId
                // An episode is highlighted and marked only when it is the playing one. Episode 3
                // titled "Low Tide" reads "3. Low Tide", and an untitled one reads "3. Episode 3".
                NavigatorItem("${it.episode_number}. ${it.title ?: "Episode ${it.episode_number}"}", current, current) {
                    onEpisodeSelected(it)
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
private fun LoadingMark() {
    CircularProgressIndicator(color = RoyalGold, modifier = Modifier.size(24.dp))
}

/**
 * selectable gives the row click handling and a selected state for accessibility. Because
 * background comes before padding in the chain, the gold rounded fill spans the 8 dp of padding
 * around the text.
 */
@Composable
private fun NavigatorItem(label: String, selected: Boolean, current: Boolean, onClick: () -> Unit) {
    Text(
        text = if (current) "\u25b6 $label" else label,
        color = if (selected) Color.Black else Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick)
            .background(if (selected) RoyalGold else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(8.dp)
    )
}
