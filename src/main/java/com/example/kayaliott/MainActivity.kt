/*
 * Reads the launch extras, suspends on lifecycleScope until ProviderManager.loadCategories
 * returns, and only then calls setContent, so the categories sit in the shared ProviderManager
 * before SeriesPlayerScreen first composes. Missing string extras become "" and a missing series
 * id becomes 0.
 */
package com.example.kayaliott

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.ui.screens.SeriesPlayerScreen
import kotlinx.coroutines.launch

/**
 * Opens the series player for the episode that the intent's extras name, once the provider's
 * categories are loaded for its quick navigator.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val providerCode = intent.getStringExtra(EXTRA_PROVIDER_CODE).orEmpty()
        // No content is set until this coroutine resumes. The Result of loadCategories is dropped,
        // so a failed load still opens the player, only with no categories.
        lifecycleScope.launch {
            ProviderManager.getInstance(this@MainActivity).loadCategories(providerCode)
            setContent {
                SeriesPlayerScreen(
                    providerCode = providerCode,
                    categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty(),
                    seriesId = intent.getIntExtra(EXTRA_SERIES_ID, 0),
                    episodeId = intent.getStringExtra(EXTRA_EPISODE_ID).orEmpty(),
                    episodeTitle = intent.getStringExtra(EXTRA_EPISODE_TITLE).orEmpty(),
                    onBack = ::finish
                )
            }
        }
    }

    /**
     * Callers put the launch values into the intent under these keys; EXTRA_SERIES_ID holds an Int
     * and the rest hold Strings.
     */
    companion object {
        const val EXTRA_PROVIDER_CODE = "provider_code"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_EPISODE_ID = "episode_id"
        const val EXTRA_EPISODE_TITLE = "episode_title"
    }
}
