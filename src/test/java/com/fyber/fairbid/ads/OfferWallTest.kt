/*
 * Checks the public wall API under Robolectric against a local HttpServer that records every
 * request with its body and answers from a table. setUp points the back end at that server and
 * returns the SDK to an unstarted state with user u1 and no consents, so each test decides when
 * and how to start. Tests call start, show and currency requests, use waitFor to idle the main
 * looper until background answers arrive, and compare the recorded requests with the listener's
 * heard log.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.webkit.WebView
import com.fyber.Fyber
import com.fyber.fairbid.*
import com.fyber.fairbid.ads.OfferWall.LogLevel.*
import com.fyber.fairbid.ads.offerwall.*
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.*
import com.fyber.requesters.RequestError
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.InetSocketAddress
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class OfferWallTest {
    private val requests = CopyOnWriteArrayList<String>()
    // Keyed by path, or by full URI when such a key is set, as the currency test does so that only
    // the correctly signed address succeeds.
    private val answers = mutableMapOf("/configs" to (200 to "{}"), "/odt" to (200 to """{"id":"odt-1"}"""))
    private var configDelay = 0L
    private val heard = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val app = buildActivity(Activity::class.java).setup()
    private val listener = object : OfferWallListener, VirtualCurrencyListener {
        override fun onShow(placementId: String?) { heard += "show $placementId" }
        override fun onShowError(placementId: String?, error: RequestError) { heard += "$error $placementId" }
        override fun onClose(placementId: String?) { heard += "close $placementId" }
        override fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse) { heard += "${response.deltaOfCoins}" }
        override fun onVirtualCurrencyError(response: VirtualCurrencyErrorResponse) { heard += "${response.error}: ${response.message}" }
    }

    @Before
    fun setUp() {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += "$uri ${exchange.requestBody.readBytes().decodeToString()}"
            if (uri.path == "/configs") Thread.sleep(configDelay)
            // A full-URI answer takes precedence over a path answer; anything unknown gets a 404
            // with message unknown.
            val (code, text) = answers["$uri"] ?: answers[uri.path] ?: (404 to """{"message":"unknown"}""")
            exchange.sendResponseHeaders(code, text.length.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        server.start()
        // Points every back-end address at the local server; the property is read per request, so
        // setting it here is enough.
        System.setProperty("offerwall.backend", base)
        // Not started, for user u1, with no consent queued:
        OfferWall._isStarted.set(false)
        OfferWall.userId = "u1"
        OfferWall.removeConsent(OfferWallPrivacyStandard.CCPA)
        OfferWall.removeConsent(OfferWallPrivacyStandard.GDPR)
        // Restores the unstarted configs directly so each test starts from the same state.
        Fyber.configs = Fyber.Configs(null, null, false, UserSettings.EMPTY)
        OdtIdStore.odtId.id = ""
    }

    @After
    fun tearDown() = server.stop(0)

    private fun start(appId: String = "app1", token: String? = null) {
        OfferWall._isStarted.set(false)
        OfferWall.start(app.get(), appId, listener, false, token?.let { VirtualCurrencySettings(it, listener) })
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
            // Idling the main looper lets posted callbacks such as currency answers run between
            // checks; 500 rounds of 10 ms give about 5 s.
            shadowOf(getMainLooper()).idle()
        }
        fail("Timed out: $requests $heard")
    }

    private fun requested(prefix: String) = requests.any { it.startsWith(prefix) }

    @Test
    fun startFetchesTheConfigThatDecidesTheOdtIdRetrieval() {
        // An empty app id must not start the SDK: the test expects a log entry and the EMPTY
        // settings left in place.
        start("")
        assertTrue(ShadowLog.getLogsForTag("OfferWall").any { it.msg.startsWith("SDK did not start") })
        assertSame(UserSettings.EMPTY, Fyber.getConfigs().userSettings)

        OfferWall.start(app.get(), "app1", listener)
        waitFor { OdtIdStore.odtId.id == "odt-1" && requests.any { "OfferWallStartOptions(appId=app1" in it } }
        // The config request is expected to carry the app id, the user id and auto location
        // detection, in that order.
        assertTrue(requested("/configs?appid=app1&uid=u1&auto_location_detection=true "))

        OfferWall.odtConfigTimeoutInMs = 300
        val disabled = 200 to """{"one_dt_id":{"enabled":false}}"""
        // Each case gives the answer, the config delay and whether /odt is expected: a disabled
        // ODT or a 500 skips it, but a disabled answer arriving after the 300 ms timeout still
        // leads to a fetch.
        for ((answer, delay, retrieves) in listOf(Triple(disabled, 0L, false), Triple(500 to "", 0L, false), Triple(disabled, 1000L, true))) {
            requests.clear()
            answers["/configs"] = answer
            configDelay = delay
            start()
            waitFor { requested("/configs") }
            Thread.sleep(600)
            assertEquals("$answer", retrieves, requested("/odt"))
        }
    }

    @Test
    fun userIdIsUsedAtStartAndChangedAfter() {
        // Before any start no user id is expected, even though setUp assigned u1.
        assertNull(OfferWall.userId)
        start()
        assertEquals("u1", OfferWall.userId)
        OfferWall.userId = "u2"
        assertEquals("u2", OfferWall.userId)
        assertThrows(IllegalArgumentException::class.java) { OfferWall.userId = "" }
    }

    @Test
    fun setLogLevelLogsAtAndAboveTheLevel() {
        // Each pair gives a level and whether a not-started warning is logged at it: WARNING and
        // DEBUG log, ERROR and OFF do not.
        for ((level, logs) in listOf(WARNING to true, ERROR to false, OFF to false, DEBUG to true)) {
            OfferWall.setLogLevel(level)
            ShadowLog.reset()
            OfferWall.userId = "u1" // warns: not started
            assertEquals("$level", logs, ShadowLog.getLogsForTag("OfferWall").isNotEmpty())
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun showStartsTheWallThatClosesOnRedirectIfAsked() {
        // Neither the show before any start nor the one after a rejected start reaches the
        // listener, as the final heard list shows.
        OfferWall.show(ShowOptions(), "p0")
        start("")
        OfferWall.show(ShowOptions(), "p1")
        start()
        waitFor { OdtIdStore.odtId.id.isNotEmpty() }
        for (closeOnRedirect in listOf(false, true)) {
            OfferWall.show(ShowOptions(closeOnRedirect, mapOf("k" to "v")), "p1")
            val wall = buildActivity(OfferWallActivity::class.java, shadowOf(app.get()).nextStartedActivity).setup()
            val webView = wall.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            val client = shadowOf(webView).webViewClient
            // The address keeps builder order: app id and uid first, then the placement, the
            // custom parameter and the ODT id.
            assertEquals("$base/ofw?appid=app1&uid=u1&placement_id=p1&k=v&one_dtid=odt-1", shadowOf(webView).lastLoadedUrl)
            assertFalse(client.shouldOverrideUrlLoading(webView, "$base/ofw/take"))
            assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=1"))
            assertEquals(closeOnRedirect, wall.get().isFinishing)
            // Destroying the finishing wall fires the close hook once, which produces the single
            // close p1.
            if (closeOnRedirect) wall.destroy()
        }
        app.pause().stop().destroy()
        // With the app destroyed there is no foreground activity, so this show fails with
        // NULL_CONTEXT_REFERENCE.
        OfferWall.show(ShowOptions(), "p2")
        assertEquals(listOf("show p1", "show p1", "close p1", "NULL_CONTEXT_REFERENCE p2"), heard)
    }

    @Test
    fun requestCurrencyDeliversTheSignedAnswerOrItsError() {
        // The signature: HMAC-SHA256 of the query, keyed "secret".
        answers["/vcs?appid=app1&uid=u1&currency_id=gems&signature=0cd7209e761860a655d467cfe848c2772d5145a59ac630cc12509f4ca480d62c"] =
            200 to """{"delta_of_coins":5,"currency_id":"gems","currency_name":"Gems","latest_transaction_id":"t1"}"""
        start(token = "secret")
        OfferWall.requestCurrency(VirtualCurrencyRequestOptions("gems"))
        waitFor { heard.size == 1 }
        assertEquals("You earned 5.0 Gems", ShadowToast.getTextOfLatestToast())
        // A different token changes the signature, so the URI no longer matches and the server's
        // 404 becomes SERVER_ERROR: unknown.
        start(token = "other")
        OfferWall.requestCurrency(VirtualCurrencyRequestOptions("gems"))
        waitFor { heard.size == 2 }
        app.pause().stop().destroy()
        // With no foreground activity, the error carries its description as the message.
        OfferWall.requestCurrency()
        assertEquals(listOf("5.0", "SERVER_ERROR: unknown", "NULL_CONTEXT_REFERENCE: No foreground activity"), heard)
    }

    @Test
    fun consentsGoWithTheRequestsBeforeAndAfterStart() {
        OfferWall.setConsent(OfferWallPrivacyConsent.GDPR(true))
        OfferWall.setConsent(OfferWallPrivacyConsent.CCPA("1YNN"))
        start()
        waitFor { requested("/configs") }
        // Consents set before start are stored and go out with the first config request.
        assertTrue(requests.first { it.startsWith("/configs") }.run { "gdpr_consent=1" in this && "us_privacy=1YNN" in this })
        OfferWall.removeConsent(OfferWallPrivacyStandard.GDPR)
        OfferWall.show(ShowOptions(), "p1")
        val url = shadowOf(app.get()).nextStartedActivity.getStringExtra(OfferWallActivity.EXTRA_URL)!!
        // Removing GDPR after start drops it from later addresses while CCPA stays.
        assertTrue("us_privacy=1YNN" in url && "gdpr_consent" !in url)
    }
}
