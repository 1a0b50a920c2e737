/*
 * Runs ProviderManager, loadSeriesList and loadEpisodes with standIn running, then checks the
 * stream URL, the decoded lists and the state values the loaders write. The manager is the
 * process-wide singleton, so categories loaded in one test remain for the next, and tearDown stops
 * standIn after each test.
 */
package com.example.kayaliott

import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.ui.screens.loadEpisodes
import com.example.kayaliott.ui.screens.loadSeriesList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import stubs.BackendStandIn

@RunWith(AndroidJUnit4::class)
class CatalogueLoadersTest {
    private val standIn = BackendStandIn()
    private val manager = ProviderManager.getInstance(app)

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun episodeUrlAndCatalogueComeFromTheServers() = runBlocking {
        signIn()
        assertEquals("http://127.0.0.1:8080/series/viewer/secret/1102.m3u8", ApiService(app).getEpisodeHlsUrl("1102"))
        manager.loadCategories("geo")
        assertEquals(listOf("Drama", "Comedy"), manager.getCategoriesForProvider("geo").map { it.category_name })
        val series = mutableStateOf<List<GeoSeries>>(emptyList())
        loadSeriesList(manager, "geo", "10", series, mutableStateOf(true))
        assertEquals(listOf("Harbour Lights", "Stone Bridge"), series.value.map { it.name })
        val episodes = mutableStateOf<List<GeoEpisode>>(emptyList())
        val bySeason = mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap())
        val current = mutableStateOf<GeoEpisode?>(null)
        val season = mutableStateOf<Int?>(null)
        // Passing "1102" as the playing episode makes loadEpisodes set the current episode to its
        // entry, "Low Tide", and the selected season to that episode's season, 1.
        loadEpisodes(manager, "geo", 1, episodes, bySeason, mutableStateOf("1102"), current, season, mutableStateOf(true))
        assertEquals(listOf("1101", "1102", "1201"), episodes.value.map { it.episode_id })
        assertEquals("Low Tide" to 1, current.value?.title to season.value)
        // Series 3 with no provider code checks that the provider-less path still groups episodes
        // by season.
        loadEpisodes(manager, null, 3, episodes, bySeason, season, mutableStateOf(true))
        assertEquals(listOf("3101", "3102"), bySeason.value[1]?.map { it.episode_id })
    }

    @Test
    fun failedLoadsKeepTheListsAndEndLoading() = runBlocking {
        signIn()
        val kept = listOf(GeoEpisode("1", "Kept", 1, 1))
        val episodes = mutableStateOf(kept)
        val season = mutableStateOf<Int?>(1)
        val loading = mutableStateOf(true)
        // Series 99 is expected to fail to load, so the kept episodes and season 1 must survive
        // and loading must still end as false.
        loadEpisodes(manager, "geo", 99, episodes, mutableStateOf(emptyMap()), mutableStateOf("1"), mutableStateOf(null), season, loading)
        assertEquals(kept to 1, episodes.value to season.value)
        assertFalse(loading.value)
        standIn.stop()
        val series = mutableStateOf(listOf(GeoSeries(9, "Kept", "10")))
        // Setting loading back to true means the next assertFalse shows that this load, failing
        // after standIn stopped, ended loading itself.
        loading.value = true
        loadSeriesList(manager, "geo", "10", series, loading)
        assertEquals("Kept", series.value.single().name)
        assertFalse(loading.value)
    }
}
