/*
 * Loads a series' episodes through the provider manager and publishes them into Compose state: a
 * flat list ordered by season then episode, a per-season map, and the episode matching the current
 * id with its season. The caller sets the current id beforehand.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode

suspend fun loadEpisodes(
    manager: ProviderManager,
    providerCode: String,
    seriesId: Int,
    allEpisodes: MutableState<List<GeoEpisode>>,
    episodesBySeason: MutableState<Map<Int, List<GeoEpisode>>>,
    currentEpisodeId: MutableState<String>,
    currentEpisode: MutableState<GeoEpisode?>,
    selectedSeasonNumber: MutableState<Int?>,
    isLoadingEpisodes: MutableState<Boolean>
) {
    val episodesResult = manager.getEpisodesForSeries(providerCode, seriesId)

    if (episodesResult.isSuccess) {
        // Sorting before grouping keeps each season's list in episode order, because groupBy keeps
        // encounter order; for example (2,1), (1,3), (1,1) sorts to (1,1), (1,3), (2,1) and groups
        // to {1: [1,3], 2: [1]}.
        val seriesInfo = episodesResult.getOrNull()!!

        // Flatten all episodes from all seasons
        allEpisodes.value = seriesInfo.seasons
            .flatMap { it.episodes }
            .sortedWith(compareBy({ it.season_number }, { it.episode_number }))

        // Group by season
        episodesBySeason.value = allEpisodes.value
            .groupBy { it.season_number }
            .toSortedMap()

        // Set current episode
        currentEpisode.value = allEpisodes.value.find { it.episode_id == currentEpisodeId.value }
        // If no episode matches the current id, both the current episode and the selected season
        // become null.
        selectedSeasonNumber.value = currentEpisode.value?.season_number

        println("SeriesPlayerScreen: Loaded ${allEpisodes.value.size} episodes across ${episodesBySeason.value.size} seasons")
        isLoadingEpisodes.value = false
    }

    // A Result is either success or failure, so exactly one of the two branches runs and the
    // loading flag is cleared on both outcomes.
    if (episodesResult.isFailure) {
        println("SeriesPlayerScreen: Failed to load episodes: ${episodesResult.exceptionOrNull()?.message}")
        isLoadingEpisodes.value = false
    }
}
