/*
 * Keeps the SDK's process-wide services in one Components instance: listener slots, the
 * foreground-activity tracker, a three-thread scheduled executor, the ODT id fetcher, the
 * analytics reporter and the clock. ActivityProvider takes the app context from the starting
 * activity and then follows resumes, giving requests their context and the activity to show from.
 * Every back-end address starts from backEndRequest, which always asks for the user id.
 */
package com.fyber.fairbid.internal

import android.app.*
import android.content.Context
import android.os.Bundle
import com.fyber.Fyber
import com.fyber.fairbid.*
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.ads.offerwall.*
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.utils.*
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicReference

/** The token that signs currency requests, and their listener. */
data class VirtualCurrencySettings(val token: String?, val virtualCurrencyListener: VirtualCurrencyListener)

object Constants {
    enum class AdType
}

object Framework {
    class Components {
        val activityProvider = ActivityProvider()
        val startOptions = AtomicReference<OfferWallStartOptions>()
        val offerWallListener = AtomicReference<OfferWallListener>()
        val virtualCurrencyListener = AtomicReference<VirtualCurrencyListener>()
        /**
         * ODT fetches, analytics posts and currency requests all share these three threads, so
         * once all three are busy a slow request delays the rest.
         */
        val sdkExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(3)
        val odtIdManager = OdtIdManager(sdkExecutor)
        val ofwAnalyticsReporter = OfwAnalyticsReporter(startOptions, sdkExecutor)
        val dateProvider = DateProvider()
    }

    val components = Components()
    /**
     * The same object as activityProvider; its applicationContext is lateinit, so reading it
     * before setStartingActivity throws.
     */
    val contextReference get() = components.activityProvider
}

class DateProvider {
    val currentTimeMillis get() = System.currentTimeMillis()
}

/** The app's context and foreground activity: the starting one until another resumes. */
class ActivityProvider : Application.ActivityLifecycleCallbacks {
    lateinit var applicationContext: Context
    /**
     * A weak reference, so tracking never keeps an activity alive; foregroundActivity turns null
     * once the activity is collected.
     */
    private var foreground = WeakReference<Activity>(null)
    val foregroundActivity: Activity? get() = foreground.get()

    fun setStartingActivity(activity: Activity) {
        applicationContext = activity.applicationContext
        onActivityResumed(activity)
        // Unregistering first keeps a repeated start from registering this listener twice.
        activity.application.unregisterActivityLifecycleCallbacks(this)
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity) }
    /**
     * Only the tracked activity clears it; destroying a background activity leaves the foreground
     * one in place.
     */
    override fun onActivityDestroyed(activity: Activity) { if (foreground.get() === activity) foreground.clear() }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

internal fun backEndRequest(key: String) =
    RequestUrlBuilder(FyberBaseUrlProvider.getBaseUrl(key), Fyber.getConfigs().userSettings).apply { sendUserId = true }

class OdtIdManager(private val executor: Executor) {
    fun retrieveOdtId(adProduct: AdProduct) = executor.execute {
        try {
            val (code, body) = httpRequest(backEndRequest("odt").add("ad_product", adProduct.name.lowercase()).build())
            // Any other status leaves the stored id unchanged; a missing id field throws and is
            // only logged.
            if (code == 200) OdtIdStore.odtId.id = JSONObject(body).getString("id")
        } catch (e: Exception) {
            FyberLogger.w("OdtIdManager", "No ODT id: $e")
        }
    }
}

/** Sends analytics events to the back end, off the caller's thread. */
class OfwAnalyticsReporter(private val startOptions: AtomicReference<OfferWallStartOptions>, private val executor: Executor) {
    fun reportStart() = report("start", "options" to "${startOptions.get()}")

    fun reportShowRequest(showOptions: ShowOptions, placementId: String?, hasOdtId: Boolean) =
        report("show_request", "placement_id" to placementId, "options" to "$showOptions", "has_odt_id" to hasOdtId)

    fun reportConsent(consent: OfferWallPrivacyConsent) = when (consent) {
        is OfferWallPrivacyConsent.CCPA -> report("consent", "ccpa" to consent.privacyString)
        is OfferWallPrivacyConsent.GDPR -> report("consent", "gdpr" to consent.consentGiven)
    }

    fun reportCurrencyRequest(options: VirtualCurrencyRequestOptions) = report("currency_request", "options" to "$options")

    fun report(event: String, vararg fields: Pair<String, Any?>) {
        // The body is built on the caller's thread but sent on the executor, and send failures are
        // dropped.
        val body = JSONObject(mapOf("event" to event, *fields))
        executor.execute { runCatching { httpRequest(backEndRequest("events").build(), body.toString()) } }
    }
}
