/*
 * Runs a minimal host app against the wall under Robolectric. ExampleActivity configures and
 * starts the SDK in onCreate, shows the wall at once and prints every callback; closing the wall
 * triggers a currency request, and either currency answer sets answered. ExampleRunner plays the
 * user: it opens the wall from the intent the activity started, backs out, brings the app forward
 * again, destroys the wall so its close hook fires, then polls for the answer.
 */
package com.example.offerwall

import android.app.Activity
import android.os.Bundle
import android.os.Looper.getMainLooper
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.offerwall.*
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.requesters.RequestError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's screen that uses the Offer Wall SDK and prints each callback. */
class ExampleActivity : Activity(), OfferWallListener, VirtualCurrencyListener {
    /**
     * Set by either currency callback; the runner polls it to learn that the currency round trip
     * has ended.
     */
    var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OfferWall.setLogLevel(OfferWall.LogLevel.INFO)
        OfferWall.userId = "example-user"
        OfferWall.setConsent(OfferWallPrivacyConsent.GDPR(true))
        OfferWall.start(this, "example-app", this, virtualCurrencySettings = VirtualCurrencySettings("example-token", this))
        OfferWall.show(ShowOptions(closeOnRedirect = true), "main-menu")
    }

    override fun onShow(placementId: String?) = println("Shown: $placementId")
    override fun onShowError(placementId: String?, error: RequestError) = println("Not shown: $error")
    /**
     * Requesting currency here means the answer can only arrive after the user has left the wall.
     */
    override fun onClose(placementId: String?) = println("Closed: $placementId").also { OfferWall.requestCurrency() }
    override fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse) =
        println("Earned: ${response.deltaOfCoins} ${response.currencyName}").also { answered = true }
    override fun onVirtualCurrencyError(response: VirtualCurrencyErrorResponse) =
        println("Not earned: ${response.message}").also { answered = true }
}

/** The host's part: runs ExampleActivity and closes the wall it shows, as a user would. */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        // setup() creates, starts and resumes the activity, so onCreate has already asked to show;
        // pausing it lets the wall come to the front.
        val app = buildActivity(ExampleActivity::class.java).setup().pause()
        val wall = buildActivity(OfferWallActivity::class.java, shadowOf(app.get()).nextStartedActivity).setup()
        wall.get().onBackPressed()
        wall.pause()
        // The app resumes before the wall is destroyed, so the app is the tracked foreground
        // activity when onClose asks for currency; the wall's later destroy does not clear it.
        app.resume()
        wall.stop().destroy()
        // Waits at most 500 × 20 ms, about 10 s, idling the main looper each round so the answer
        // posted there can run; it returns quietly if no answer comes.
        repeat(500) { if (!app.get().answered) Thread.sleep(20).also { shadowOf(getMainLooper()).idle() } }
    }
}
