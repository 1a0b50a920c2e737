/*
 * Drives moviePlayerReportSubmission directly, without any screen, and checks the dialog title and
 * message for each outcome. The outcomes are a successful report, wrong credentials, the hourly
 * limit counted on the device, the limit counted by the server, a server error and no server at
 * all.
 */
package com.example.kayaliott

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.ui.screens.moviePlayerReportSubmission
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.BackendStandIn
import java.net.InetSocketAddress

@RunWith(AndroidJUnit4::class)
class ReportOutcomesTest {
    private val standIn = BackendStandIn()

    @After
    fun tearDown() = standIn.stop()

    /** Reports movie 77 as the movie player does; answers the result dialog's title and message. */
    private fun reportMovie(): Pair<String, String> = runBlocking {
        val title = mutableStateOf("")
        val message = mutableStateOf("")
        val shown = mutableStateOf(false)
        // The arguments fix movie 77, "Night Train", no analytics tracker and the movie's playlist
        // URL; the dialog's title, message and visibility are the states read back afterwards.
        moviePlayerReportSubmission(
            ChannelReportManager(app), ReportType.BUFFERING, mutableStateOf(77), mutableStateOf("Night Train"),
            mutableStateOf<UnifiedAnalyticsTracker?>(null), mutableStateOf("http://127.0.0.1:8080/movie/77.m3u8"),
            mutableStateOf(true), mutableStateOf(true), title, message, mutableStateOf(""), mutableStateOf(Color.White), shown
        )
        // Every outcome, including failures, must open the result dialog.
        assertEquals(true, shown.value)
        title.value to message.value
    }

    @Test
    fun movieReportReachesTheServer() {
        signIn()
        assertEquals("Thank You!" to "Report #1 received: BUFFERING on Night Train.", reportMovie())
        val report = standIn.reports.single()
        assertEquals("movie" to 77, report["channel_type"].asString to report["channel_id"].asInt)
        assertEquals("http://127.0.0.1:8080/movie/77.m3u8", report["working_url"].asString)
    }

    @Test
    fun eachOutcomeHasItsDialog() {
        signIn("wrong")
        assertEquals("Authentication Error", reportMovie().first)
        signIn()
        repeat(3) { assertEquals("Thank You!", reportMovie().first) }
        assertEquals("Please Wait" to "You can send 3 reports an hour. Please try again later.", reportMovie())
        assertEquals(0, ChannelReportManager(app).getRemainingReportsThisHour("viewer"))
        // Another device's count: the server keeps to the allowance too.
        app.getSharedPreferences("report_counts", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("Please Wait" to "You have sent 3 reports this hour. Please try again later.", reportMovie())
        assertEquals(3, standIn.reports.size)
        standIn.stop()
        // A bare server on the API port answers every request with 503 and no body (length -1).
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", ServerConfig.API_PORT), 0)
        failing.createContext("/") { it.sendResponseHeaders(503, -1) }
        failing.start()
        assertEquals("Server Error", reportMovie().first)
        failing.stop(0)
        // With nothing listening on the port, the request fails to connect.
        assertEquals("Connection Error", reportMovie().first)
    }
}
