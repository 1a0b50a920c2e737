/*
 * Fetches a series' episodes through the provider manager and writes them into Compose state owned
 * by the caller. On success, episodes from every season are merged, sorted, grouped into a
 * season-keyed sorted map, and the lowest season number is selected (null if there are no
 * episodes). On failure the episode state stays as it was.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode

// Fetch the episodes of a series and update the episode state
suspend fun loadEpisodes(
    providerManager: ProviderManager,
    selectedProviderCode: String?,
    seriesId: Int,
    allEpisodes: MutableState<List<GeoEpisode>>,
    episodesBySeason: MutableState<Map<Int, List<GeoEpisode>>>,
    selectedSeasonNumber: MutableState<Int?>,
    isLoadingEpisodes: MutableState<Boolean>
) {
    val episodesResult = providerManager.getEpisodesForSeries(selectedProviderCode, seriesId)
    
    episodesResult.onSuccess { seriesEpisodes ->
        // Flatten all episodes from all seasons
        val episodes = seriesEpisodes.seasons.flatMap { it.episodes }
        // Sorting before grouping keeps each season's list in episode order, e.g.
        // (2,1),(1,3),(1,1) becomes (1,1),(1,3),(2,1).
        allEpisodes.value = episodes.sortedWith(compareBy({ it.season_number }, { it.episode_number }))
        // Group by season
        episodesBySeason.value = allEpisodes.value.groupBy { it.season_number }.toSortedMap()
        // Select first season
        selectedSeasonNumber.value = episodesBySeason.value.keys.firstOrNull()
        println("SeriesPlayerScreen: Loaded ${allEpisodes.value.size} episodes for series $seriesId")
        // Loading ends only after all three episode states are set.
        isLoadingEpisodes.value = false
    }.onFailure { error ->
        println("SeriesPlayerScreen: Failed to load episodes: ${error.message}")
        isLoadingEpisodes.value = false
    }
}
