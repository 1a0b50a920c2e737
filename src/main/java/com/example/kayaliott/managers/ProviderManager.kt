/*
 * Fetches catalogue JSON from the series port of the current route and decodes it with Gson,
 * always on Dispatchers.IO. getInstance keeps one instance per process, built on the application
 * context. loadCategories stores a successful list in a map that getCategoriesForProvider reads
 * without the network. Series pages and episodes go straight back to the caller as a Result.
 */
package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.models.GeoCategory
import com.example.kayaliott.models.GeoSeriesEpisodes
import com.example.kayaliott.models.GeoSeriesPage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The providers' catalogue on the series server. Categories are loaded once and then answered
 * from memory; series and episodes are fetched when asked for.
 */
class ProviderManager private constructor(context: Context) {
    private val routeManager = RouteManager(context)
    private val client = OkHttpClient()
    private val gson = Gson()
    private val categories = mutableMapOf<String, List<GeoCategory>>()

    /**
     * Gives an empty list for a provider that was never loaded or whose loads all failed.
     */
    fun getCategoriesForProvider(providerCode: String): List<GeoCategory> = categories[providerCode].orEmpty()

    suspend fun loadCategories(providerCode: String) =
        fetch<List<GeoCategory>>("/categories?provider=$providerCode").onSuccess { categories[providerCode] = it }

    suspend fun getSeriesForCategory(providerCode: String, categoryId: String, page: Int, pageSize: Int) =
        fetch<GeoSeriesPage>("/series?provider=$providerCode&category_id=$categoryId&page=$page&page_size=$pageSize")

    suspend fun getEpisodesForSeries(providerCode: String?, seriesId: Int) =
        fetch<GeoSeriesEpisodes>("/series/$seriesId/episodes" + (providerCode?.let { "?provider=$it" } ?: ""))

    /** Fails on an HTTP error or when the server can't be reached. */
    private suspend inline fun <reified T> fetch(path: String): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(routeManager.baseUrl(ServerConfig.GEO_SERIES_PORT) + path).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $path")
                // Because T is reified, the TypeToken keeps the full generic type, such as
                // List<GeoCategory>, so Gson builds the model classes. A missing body or bad JSON
                // also ends as a failed Result through runCatching.
                gson.fromJson<T>(response.body!!.charStream(), object : TypeToken<T>() {}.type)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: ProviderManager? = null

        fun getInstance(context: Context) = instance ?: synchronized(this) {
            // The second null check, inside synchronized, stops two threads from each building an
            // instance.
            instance ?: ProviderManager(context.applicationContext).also { instance = it }
        }
    }
}
