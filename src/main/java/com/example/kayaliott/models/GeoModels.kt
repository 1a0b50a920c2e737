/*
 * The properties keep the JSON keys' snake_case because Gson matches fields by name, so a renamed
 * property would no longer be filled.
 */
package com.example.kayaliott.models

// The series server's answers, field for field.

data class GeoCategory(val category_id: String, val category_name: String)

data class GeoSeries(val series_id: Int, val name: String, val category_id: String)

data class GeoSeriesPage(val series: List<GeoSeries>)

/**
 * title may be null, and the navigator then shows "Episode" with the number.
 */
data class GeoEpisode(
    val episode_id: String,
    val title: String?,
    val season_number: Int,
    val episode_number: Int
)

data class GeoSeason(val season_number: Int, val episodes: List<GeoEpisode>)

data class GeoSeriesEpisodes(val series_id: Int, val seasons: List<GeoSeason>)
