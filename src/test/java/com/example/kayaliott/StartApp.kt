package com.example.kayaliott

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn
import java.io.File

/**
 * The start, not a test: the host's part for MainActivity, under Robolectric, against the backend
 * stand-in in stubs/, signed in as its viewer. Opens the episode given as -Depisode, -Dtitle,
 * -Dseries and -Dcategory, opens the quick navigator, prints what the screen shows and saves it
 * to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val standIn = BackendStandIn()
        signIn()
        // Without system properties it opens the same episode the tests use, 1102 "Low Tide" in
        // series 1, category 10.
        val episodeId = System.getProperty("episode", "1102")
        val scenario = launchEpisode(
            episodeId,
            System.getProperty("title", "Low Tide"),
            System.getProperty("series", "1").toInt(),
            System.getProperty("category", "10")
        )
        compose.waitUntil(10_000) { standIn.requests.any { it.endsWith(".m3u8") } }
        compose.onNodeWithContentDescription("Open Menu").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Season", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("The stand-in was asked for: ${standIn.requests}")
        println(compose.onRoot().printToString())
        scenario.onActivity {
            val view = it.window.decorView
            // The bitmap takes the decor view's laid-out size; native graphics mode lets the draw
            // produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
            // working directory.
            File("target/screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        standIn.stop()
    }
}
