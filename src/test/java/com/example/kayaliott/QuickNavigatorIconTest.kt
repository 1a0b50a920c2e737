/*
 * Renders QuickNavigatorIcon on its own in a bare activity and checks that its content description
 * follows the boolean state it is given.
 */
package com.example.kayaliott

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kayaliott.ui.screens.QuickNavigatorIcon
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Its own sandbox: none of the player's threads from other tests.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuickNavigatorIconTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun iconFollowsTheNavigatorState() {
        val shown = mutableStateOf(false)
        // ActivityScenario can only launch an activity the package manager resolves, so the plain
        // ComponentActivity is registered first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { QuickNavigatorIcon(shown) } }
        compose.onNodeWithContentDescription("Open Navigator").assertExists()
        // Writing the state recomposes the icon, so the description flips without a relaunch.
        shown.value = true
        compose.onNodeWithContentDescription("Close Navigator").assertExists()
    }
}
