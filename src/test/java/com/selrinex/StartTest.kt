/*
 * Launches SplashActivity with no saved session and checks that it forwards to LoginActivity. It
 * advances the paused main looper to let the delayed navigation run, then reads the next started
 * intent. It then launches that intent, prints every text in the semantics tree for diagnosis, and
 * expects exactly two editable fields.
 */
package com.selrinex

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as a user does (MyApp, then the launcher SplashActivity) and prints where it lands. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun cleanStartLandsOnLogin() {
        val next = ActivityScenario.launch(SplashActivity::class.java).use {
            // Covers splash delays of up to 1300 ms; if nothing was started by then, the intent is
            // null and the test fails on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
            shadowOf(ApplicationProvider.getApplicationContext<MyApp>()).nextStartedActivity
        }
        println("Landed on: ${next.component?.className}")
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        ActivityScenario.launch<Activity>(next).use {
            // The matcher accepts every node; the printed texts are diagnostic only and are not
            // asserted.
            val nodes = compose.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes()
            println("Screen texts: " + nodes.flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } })
            compose.onAllNodes(hasSetTextAction()).assertCountEquals(2)
        }
    }
}
