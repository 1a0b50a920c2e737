/*
 * Shared helpers for the tests: the application context, a signIn that writes the route host and
 * credentials into SharedPreferences, and launchEpisode, which opens MainActivity on a series
 * episode through intent extras.
 */
package com.example.kayaliott

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.kayaliott.managers.RouteManager

/**
 * A getter, so each use fetches the application context of the current test.
 */
val app: Context get() = ApplicationProvider.getApplicationContext()

/** Points the route in use at the stand-in on this machine and stores its viewer's credentials. */
fun signIn(password: String? = "secret") {
    // The key is the current route's id and the value its host, so the app builds server URLs on
    // 127.0.0.1.
    app.getSharedPreferences("route_settings", Context.MODE_PRIVATE).edit()
        .putString(RouteManager(app).currentRoute.id, "127.0.0.1").commit()
    // A null password also writes a null username; putString with null removes the key, leaving no
    // credentials stored.
    app.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE).edit()
        .putString("username", password?.let { "viewer" }).putString("password", password).commit()
}

/**
 * The defaults open episode 1102 "Low Tide" in series 1, category 10, from provider "geo".
 */
fun launchEpisode(episodeId: String = "1102", title: String = "Low Tide", seriesId: Int = 1, categoryId: String = "10") =
    ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PROVIDER_CODE, "geo")
            .putExtra(MainActivity.EXTRA_CATEGORY_ID, categoryId)
            .putExtra(MainActivity.EXTRA_SERIES_ID, seriesId)
            .putExtra(MainActivity.EXTRA_EPISODE_ID, episodeId)
            .putExtra(MainActivity.EXTRA_EPISODE_TITLE, title)
    )
