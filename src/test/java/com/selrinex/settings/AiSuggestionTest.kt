/*
 * setUp builds a test certificate authority and a server certificate for the Gemini host, and
 * serves HTTPS from MockWebServer with that certificate. It writes the authority into a PKCS12
 * file set as the JVM trust store, and routes only that host through the server as an HTTP proxy.
 * The single test first checks that with no key saved the suggestion asks for one and sends
 * nothing. It then saves a key through AiSettingsActivity. Finally it checks that a canned reply
 * fills the dialog and that the recorded CONNECT and POST carry the host, model path, key and
 * product name.
 */
package com.selrinex.settings

import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.AiSettingsActivity
import com.selrinex.MainActivity
import com.selrinex.MyApp
import com.selrinex.home.fill
import com.selrinex.home.launchMain
import com.selrinex.home.tap
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The AI key saved in AI settings, then the Add Product dialog's AI suggestion. Gemini's fixed
 * https address is reached through a proxy to a local server whose certificate the JVM trusts.
 */
@RunWith(RobolectricTestRunner::class)
class AiSuggestionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val server = MockWebServer()
    /**
     * Saved so tearDown can restore the JVM-wide selector; without that, later tests in the same
     * JVM would keep this proxy.
     */
    private val defaultProxySelector = ProxySelector.getDefault()
    private val gemini = "generativelanguage.googleapis.com"

    // ApiHelper's client takes the proxy selector and the trust store when first built, so both are set before it.
    @Before
    fun setUp() {
        // certificateAuthority(0) makes a root authority that allows no intermediate certificate
        // below it.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        // The alternative name has to be the Gemini host so that hostname verification passes for
        // the tunnelled connection.
        val serverCert = HeldCertificate.Builder().addSubjectAlternativeName(gemini).signedBy(ca).build()
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(serverCert, ca.certificate).build()
        // tunnelProxy = true makes the server first answer a CONNECT as a proxy and only then
        // switch the socket to TLS.
        server.useHttps(serverCerts.sslSocketFactory(), tunnelProxy = true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)

        // The path is relative to the working directory, and the file is overwritten on each run.
        val trustStore = File("target/ai-test-trust.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test-ca", ca.certificate)
            trustStore.outputStream().use { store(it, "test-pass".toCharArray()) }
        }
        // These are JVM-wide properties read by the default trust manager, so they must be set
        // before the HTTP client is first built.
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "test-pass")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        // Only the Gemini host goes through the proxy. Every other URI gets NO_PROXY and connects
        // directly.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                listOf(if (uri.host == gemini) Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)) else Proxy.NO_PROXY)

            // Connection failures are ignored, since there is no other route to fall back on.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
    }

    @After
    fun tearDown() {
        ProxySelector.setDefault(defaultProxySelector)
        server.shutdown()
    }

    private fun askAi(product: String) {
        // useUnmergedTree finds the label even when its text is merged into a parent node's
        // semantics.
        compose.onNodeWithText("Add Product", useUnmergedTree = true).performClick()
        compose.fill("Product Name *", product)
        compose.onNodeWithText("✨ AI Auto Suggest Category & Price").performClick()
    }

    // Toasts of async results come through the main looper, which only runs when idled.
    private fun waitForToast(text: String) = compose.waitUntil("toast \"$text\"", 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun savedKeyFillsCategoryAndPricesAndNoKeyAsksForIt() {
        // use closes the scenario on return. The block's value is the intent the AI tab tried to
        // start, read while the activity was still open.
        val aiSettings = launchMain("9822200032").use {
            askAi("Vivo Y20 Back Cover")
            waitForToast("Pahle Admin Panel me AI Key dalo")
            compose.onNodeWithText("Cancel").performClick()
            compose.tap("AI")
            shadowOf(app).nextStartedActivity
        }
        // With no key saved, the first suggestion must not reach the server at all.
        assertEquals(0, server.requestCount)

        ActivityScenario.launch<AiSettingsActivity>(aiSettings).use {
            compose.fill("API Key", "test-gemini-key")
            compose.onNodeWithText("SAVE KEY").performClick()
            // The toast is read right after the click, so the save is expected to show it without
            // waiting on the looper.
            assertEquals("AI Key Saved & Synced to Cloud!", ShadowToast.getTextOfLatestToast())
        }

        val reply = """{"category": "Back Cover", "purchasePrice": "120", "sellingPrice": "199"}"""
        // The first queued response answers the proxy CONNECT and then upgrades the socket to TLS.
        // The second is the real reply, served inside the tunnel.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)) // the proxy's CONNECT
        server.enqueue(MockResponse().setBody(
            """{"candidates": [{"content": {"parts": [{"text": ${JSONObject.quote("```json\n$reply\n```")}}]}}]}"""))
        ActivityScenario.launch(MainActivity::class.java).use {
            askAi("Vivo Y20 Back Cover")
            waitForToast("AI Suggestions Applied ✨")
            compose.onNodeWithText("Category").assertTextContains("Back Cover")
            compose.onNodeWithText("Purchase Price (₹)").assertTextContains("120")
            compose.onNodeWithText("Selling Price (₹)").assertTextContains("199")
        }
        // Requests come out in order: the CONNECT to port 443, then the POST. The 1-second timeout
        // turns a missing request into null, which the !! then fails on.
        assertEquals("CONNECT $gemini:443 HTTP/1.1", server.takeRequest(1, TimeUnit.SECONDS)!!.requestLine)
        val post = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/v1beta/models/gemini-2.5-flash:generateContent?key=test-gemini-key", post.path)
        assertTrue(post.body.readUtf8().contains("Vivo Y20 Back Cover"))
    }
}
