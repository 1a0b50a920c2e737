package com.example.kayaliott

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kayaliott.config.ServerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import stubs.BackendStandIn
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class HeartbeatTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val standIn = BackendStandIn()

    @After
    fun tearDown() = standIn.stop()

    /** Plays until the stand-in is asked for [path], then 30 seconds more. */
    private fun playFor30Seconds(path: String) {
        launchEpisode()
        compose.waitUntil(10_000) { standIn.requests.contains(path) }
        compose.waitForIdle()
        // Both clocks are moved so that code reading either the Robolectric system clock or the
        // Compose frame clock sees the same 30 seconds pass.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        compose.mainClock.advanceTimeBy(30_000)
    }

    @Test
    fun playbackSendsHeartbeats() {
        signIn()
        playFor30Seconds("/series/viewer/secret/1102/0.ts")
        compose.waitUntil(10_000) { standIn.heartbeats.size >= 2 }
        // Destructuring takes only the first two recorded heartbeats, in arrival order.
        val (start, periodic) = standIn.heartbeats
        assertEquals("start" to "periodic", start["heartbeat_type"].asString to periodic["heartbeat_type"].asString)
        assertEquals(start["session_id"], periodic["session_id"])
        assertEquals("""{"type":"series_episode","id":"1102"}""", periodic["content"].toString())
        assertEquals(1, periodic["channel_id"].asInt)
        val server = periodic["server"].asJsonObject
        assertEquals("route_1_local", server["server_id"].asString)
        // The host comes from the route that signIn points at 127.0.0.1.
        assertEquals("http://127.0.0.1:8080", server["base_url"].asString)
        // The ping is measured by health checks in the background.
        compose.waitUntil(10_000) { standIn.requests.count { it == ServerConfig.HEALTH_CHECK_PATH } >= ServerConfig.PING_TEST_ATTEMPTS }
        val metrics = periodic["metrics"].asJsonObject
        // The duration grows by exactly the 30 seconds advanced in playFor30Seconds.
        assertEquals(30, metrics["duration_seconds"].asLong - start["metrics"].asJsonObject["duration_seconds"].asLong)
        assertTrue(metrics["bytes_downloaded"].asLong > 0)
    }

    @Test
    fun noHeartbeatWithoutCredentials() {
        // A null password also stores a null username, so the playlist path below holds
        // "null/null".
        signIn(password = null)
        playFor30Seconds("/series/null/null/1102.m3u8")
        Thread.sleep(500)
        assertTrue(standIn.heartbeats.isEmpty())
    }
}
