/*
 * Helpers shared by the Compose UI tests. launchMain seeds an agent and its products in the SQLite
 * database and writes a logged-in AGENT session, and only then launches MainActivity, so the
 * screen finds that data on its first load. fill and tap drive fields and buttons found by their
 * visible text.
 */
package com.selrinex.home

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.MainActivity
import com.selrinex.MyApp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.data.model.Product
import com.selrinex.util.UserSession

/** Logs in an agent (5 days left) with the given products, then opens MainActivity. */
internal fun launchMain(mobile: String, vararg products: Product, wallet: Double = 0.0): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<MyApp>()
    val db = DatabaseHelper(app)
    db.insertAgent(Agent(name = "Home Shop", mobile = mobile, password = "old1", address = "a", walletBalance = wallet,
        expiryDate = System.currentTimeMillis() + 5 * 86_400_000L + 3_600_000L))
    // Each product is given to this agent, whatever agentMobile it came with.
    products.forEach { db.insertProduct(it.copy(agentMobile = mobile)) }
    UserSession(app).saveSession(mobile, "Home Shop", "AGENT")
    return ActivityScenario.launch(MainActivity::class.java)
}

internal fun ComposeTestRule.fill(label: String, text: String) {
    // Clearing first makes the call replace the field's text instead of adding to it.
    onNodeWithText(label).performTextClearance()
    onNodeWithText(label).performTextInput(text)
}

internal fun ComposeTestRule.tap(text: String) {
    // Scrolling first lets a node below the visible part of a scrolling screen still be clicked.
    onNodeWithText(text).performScrollTo().performClick()
}
