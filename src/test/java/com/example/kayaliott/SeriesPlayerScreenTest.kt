package com.example.kayaliott

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.BackendStandIn
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w640dp-h400dp")
class SeriesPlayerScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val standIn = BackendStandIn()

    @Before
    fun setUp() = signIn()

    @After
    fun tearDown() = standIn.stop()

    /**
     * Matches text as a substring so labels with extra text around them still count.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The stream path carries the viewer/secret credentials that setUp stores.
     */
    private fun waitForStream(episodeId: String) =
        compose.waitUntil(10_000) { standIn.requests.contains("/series/viewer/secret/$episodeId.m3u8") }

    @Test
    fun opensEpisodeAndPlaysItsStream() {
        val scenario = launchEpisode()
        waitForStream("1102")
        compose.onNodeWithText("Low Tide").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // The Back button must finish the activity rather than only leaving the player.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun navigatorSwitchesToAnEpisodeOfAnotherSeries() {
        launchEpisode("1201", "Storm Warning")
        compose.onNodeWithContentDescription("Open Menu").performClick()
        waitForText("Season 2")
        // Episode 1201 should open the navigator on its own season, so Season 2 is selected and
        // Season 1 is not.
        compose.onNodeWithText("Season 2", substring = true).assertIsSelected()
        compose.onNodeWithText("Season 1").assertIsNotSelected()
        compose.onNodeWithText("Comedy").performScrollTo().performClick()
        waitForText("Corner Shop")
        compose.onNodeWithText("Corner Shop").performScrollTo().performClick()
        waitForText("Opening Day")
        val first = compose.onNodeWithText("1. Opening Day").fetchSemanticsNode().positionInRoot.y
        // Episodes are expected in episode order: episode 1 sits above episode 2 on screen.
        assertTrue(first < compose.onNodeWithText("2. Closing Time").fetchSemanticsNode().positionInRoot.y)
        compose.onNodeWithText("1. Opening Day").performScrollTo().performClick()
        waitForStream("3101")
        compose.onNodeWithText("Opening Day").assertExists()
        // The subtitle joins episode and series ids with a middle dot.
        compose.onNodeWithText("Episode 3101 \u00b7 Series 3").assertExists()
        compose.onNodeWithText("\u25b6 Corner Shop").assertExists()
    }

    @Test
    fun theLastPickedCategoryWinsOverASlowerEarlierLoad() {
        launchEpisode()
        compose.onNodeWithContentDescription("Open Menu").performClick()
        waitForText("Stone Bridge")
        standIn.delays["/series?provider=geo&category_id=20"] = 2_000
        compose.onNodeWithText("Comedy").performScrollTo().performClick()
        compose.onNodeWithText("Drama", substring = true).performScrollTo().performClick()
        // Three series-list requests: one for the starting category and one for each click.
        compose.waitUntil(10_000) { standIn.requests.count { it == "/series" } == 3 }
        // Sleeps past the 2-second delay so the slower, earlier answer has arrived before the
        // assertions; its list must not replace the later one.
        Thread.sleep(2_500)
        compose.waitForIdle()
        compose.onNodeWithText("Stone Bridge").assertExists()
        compose.onNodeWithText("Corner Shop").assertDoesNotExist()
    }

    @Test
    @Config(instrumentedPackages = ["com.example.kayaliott.ui.screens"])
    fun navigatorFollowsMenuOverlayAndLock() {
        launchEpisode()
        waitForStream("1102")
        // The tap lands at 90% of the root's width and 60% of its height.
        fun tapVideo() = compose.onRoot().performTouchInput { click(Offset(width * 0.9f, height * 0.6f)) }
        fun navigatorShown() = compose.onAllNodesWithText("Quick Navigator").fetchSemanticsNodes().isNotEmpty()
        tapVideo()
        tapVideo()
        assertTrue("overlay reopens the navigator", navigatorShown())
        compose.onNodeWithContentDescription("Close Menu").performClick()
        tapVideo()
        tapVideo()
        assertTrue("a manual close holds for 3 minutes", !navigatorShown())
        // One second past the 3-minute hold that follows a manual close.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3).plusSeconds(1))
        tapVideo()
        tapVideo()
        assertTrue("after 3 minutes the overlay reopens it", navigatorShown())
        compose.onNodeWithContentDescription("Lock Navigator").performClick()
        tapVideo()
        assertTrue("locked: hiding the overlay leaves it open", navigatorShown())
        compose.onNodeWithContentDescription("Unlock Navigator").performClick()
        tapVideo()
        tapVideo()
        assertTrue("unlocked: hiding the overlay hides it", !navigatorShown())
    }

    @Test
    fun reportsThePlayingEpisode() {
        launchEpisode()
        waitForStream("1102")
        compose.onNodeWithContentDescription("Report Issue").performClick()
        // A fresh device's count starts at the full allowance of 3.
        compose.onNodeWithText("3 reports left this hour").assertExists()
        compose.onNodeWithText("No sound").performClick()
        waitForText("Thank You!")
        compose.onNodeWithText("Report #1 received: NO_AUDIO on Low Tide.").assertExists()
        val report = standIn.reports.single()
        assertEquals("series_episode", report["channel_type"].asString)
        assertEquals(1102, report["channel_id"].asInt)
        assertEquals("http://127.0.0.1:8080/series/viewer/secret/1102.m3u8", report["working_url"].asString)
    }
}
