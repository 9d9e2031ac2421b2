/*
 * A single test walks MainActivity's API tab from nothing saved to two saved URLs. It checks the
 * message shown when nothing is saved, and that the saved strings land in the api_prefs
 * SharedPreferences under wa_api and sms_api. It then checks that TEST ALL API sends one GET per
 * URL to a local MockWebServer and reports each status.
 */
package com.selrinex.settings

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.selrinex.MyApp
import com.selrinex.home.fill
import com.selrinex.home.launchMain
import com.selrinex.home.tap
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity's API tab: the bill gateway URLs are saved where the senders read them, and TEST ALL API calls each. */
@RunWith(RobolectricTestRunner::class)
class ApiSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val server = MockWebServer()

    /**
     * Port 0 picks a free port, which the URL templates in the test then embed.
     */
    @Before
    fun setUp() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun savedUrlsAreTestedOneRequestEachAndBlankFieldsSendNothing() {
        launchMain("9822200031").use {
            compose.tap("API")
            compose.tap("TEST ALL API")
            compose.onNodeWithText("No API URLs saved. Please enter API URLs and click API SAVE first.").assertExists()
            // With nothing saved, the test button sends no request.
            assertEquals(0, server.requestCount)

            // {number} and {message} are placeholders the app fills in; the filled query is
            // checked after the screen closes.
            val wa = "http://127.0.0.1:${server.port}/wa?to={number}&msg={message}"
            val sms = "http://127.0.0.1:${server.port}/sms?to={number}&msg={message}"
            compose.fill("Whatsapp bill api", wa)
            compose.fill("Sms bill api", sms)
            compose.tap("SAVE KARO")
            val prefs = app.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
            assertEquals(wa, prefs.getString("wa_api", null))
            assertEquals(sms, prefs.getString("sms_api", null))

            server.enqueue(MockResponse().setBody("ok"))
            // Queued in request order: the WhatsApp call gets 200 and the SMS call gets 503, so
            // the report shows one success and one failure.
            server.enqueue(MockResponse().setResponseCode(503))
            compose.tap("TEST ALL API")
            // The result comes back through the main looper, which only runs when idled.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // substring = true matches one line inside the two-line report. Waiting for the
                // SMS line, which comes last, means both results are in.
                compose.onAllNodesWithText("SMS API: FAIL", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("WA API: SUCCESS (200)\nSMS API: FAIL (503)").assertExists()
        }
        // The query is form-encoded with + for spaces, and the number and message are fixed values
        // sent by the test button.
        val query = "?to=9999999999&msg=Test+Message+from+Meri+Dukaan+Stock+Manager"
        assertEquals("/wa$query", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        assertEquals("/sms$query", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        // Two requests across the whole test confirm that the first tap, with nothing saved, sent
        // none.
        assertEquals(2, server.requestCount)
    }
}
