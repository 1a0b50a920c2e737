/*
 * Fetches the series of one category through the provider manager, stores them in Compose state
 * and clears the loading flag whether the request succeeds or fails.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState

import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries

suspend fun loadSeriesList(
    manager: ProviderManager,
    providerCode: String,
    targetCategoryId: String,
    seriesInCategory: MutableState<List<GeoSeries>>,
    isLoadingSeriesList: MutableState<Boolean>
) {
    val seriesResult = manager.getSeriesForCategory(
        providerCode,
        targetCategoryId,
        1,
        500
    )

    if (seriesResult.isSuccess) {
        // On success the previous list is replaced wholesale; on failure it keeps its old value
        // and only the error message is logged.
        seriesInCategory.value = seriesResult.getOrNull()!!.series
        println("SeriesPlayerScreen: Loaded ${seriesInCategory.value.size} series for category $targetCategoryId")
        isLoadingSeriesList.value = false
    }

    if (seriesResult.isFailure) {
        println("SeriesPlayerScreen: Failed to load series: ${seriesResult.exceptionOrNull()?.message}")
        isLoadingSeriesList.value = false
    }
}
