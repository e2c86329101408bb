package com.fyber.fairbid.ads

import android.app.Activity
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fyber.Fyber
import com.fyber.fairbid.AdProduct
import com.fyber.fairbid.ConfigSection
import com.fyber.fairbid.OdtIdStore
import com.fyber.fairbid.OfferWallConfig
import com.fyber.fairbid.OfferWallConfigLoader
import com.fyber.fairbid.OfferWallRequestCallback
import com.fyber.fairbid.OfferWallShowCallback
import com.fyber.fairbid.OfferWallShowHandler
import com.fyber.fairbid.RequestUrlBuilder
import com.fyber.fairbid.UserSettings
import com.fyber.fairbid.VirtualCurrencyRequestCallback
import com.fyber.fairbid.VirtualCurrencyResponseHandler
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.isTransientFailureTimeout
import com.fyber.fairbid.common.concurrency.withTimeout
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyStandard
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestError
import com.fyber.requesters.VirtualCurrencyRequester
import com.fyber.user.User
import com.fyber.utils.FyberBaseUrlProvider
import com.fyber.utils.FyberLogger
import com.fyber.utils.StringUtils
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class is the main entry point for controlling Offer Wall functionality.
 *
 * It allows you to start the SDK and show the Offer Wall,
 * (pre)set privacy compliance consents
 * and set any relevant user features such as `userId`
 */
object OfferWall {

    private const val TAG = "OfferWall"

    /**
     * Enum class for setting the LogLevel of the Offer Wall SDK
     */
    enum class LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        OFF;

        companion object
    }

    /**
     * Timeout after which the config request deciding on the ODT id retrieval times out.
     * The value is in milliseconds and defaults to 5000.
     */
    @VisibleForTesting
    internal var odtConfigTimeoutInMs = 5000L

    /**
     * The userId provided through the `userId` setter, used when starting the SDK.
     */
    private var pendingUserId: String? = null

    /**
     * The userId associated with the user on the app.
     * This should be manually set by the developer if they want to associate additional features to it.
     *
     * If `userId` is set prior to starting the SDK, it will be used as the userId upon bootstrapping the SDK.
     * Otherwise, the developer can programmatically set the userId after the SDK has been started to set a custom userId at any time.
     *
     * The getter returns the `userId` as set inside of the SDK's user settings.
     */
    @JvmStatic
    var userId: String?
        get() = Fyber.getConfigs()?.userSettings?.userId
        set(value) {
            // The pending value is stored first, even for null, so a null clears any userId queued
            // for start() but leaves an already configured userId unchanged.
            pendingUserId = value
            if (value == null) return

            try {
                // If getConfigs() returns null, nothing is applied and nothing is logged. The
                // value is still used by start() through pendingUserId.
                Fyber.getConfigs()?.userSettings?.apply {
                    // An empty userId throws IllegalArgumentException to the caller. The catch
                    // below handles only IllegalStateException.
                    if (StringUtils.nullOrEmpty(value)) {
                        throw IllegalArgumentException("Invalid userId")
                    }
                    // Settings still equal to the EMPTY sentinel mean the SDK has not started.
                    // Throwing here routes into the catch, which logs and leaves the value in
                    // pendingUserId for start().
                    if (Fyber.getConfigs().userSettings === UserSettings.EMPTY) {
                        throw IllegalStateException(RequestError.SDK_NOT_STARTED.description)
                    }
                    this.userId = value
                }
            } catch (e: IllegalStateException) {
                FyberLogger.w(TAG, "The SDK was not started yet, the provided userID value will be used upon the Acme OfferWall SDK start.")
            }
        }

    /**
     * The ccpaConsent set for the `OfferWall.start()` call, if any.
     * The purpose of this field is to store the consent if user wants to provide it via `OfferWall.setConsent()` method
     * before starting the SDK.
     */
    private var ccpaConsent: OfferWallPrivacyConsent.CCPA? = null

    /**
     * The gdprConsent set for the `OfferWall.start()` call, if any.
     * The purpose of this field is to store the consent if user wants to provide it via `OfferWall.setConsent()` method
     * before starting the SDK.
     */
    private var gdprConsent: OfferWallPrivacyConsent.GDPR? = null

    /**
     * This is exposed for tests. Production code reads it through isStarted.
     */
    @VisibleForTesting
    internal val _isStarted = AtomicBoolean(false)

    @JvmStatic
    internal val isStarted: Boolean
        get() = _isStarted.get()

    /**
     * Start the FairBid Offer Wall to allow your users to show the Offer Wall,
     * get results on credits, rewards and give rewards to their users.
     *
     * @param activity - The activity to provide context to the Offer Wall SDK (must be provided to show the Offer Wall).
     * @param appId - The FairBid-App ID for your app.
     * @param offerWallListener - The interface implementing the required callback methods.
     * @param disableAdvertisingId - Set to `true` to disable enforcing Android Advertising ID requirements on starting SDK.
     * @param virtualCurrencySettings - The specific Virtual Currency settings to set (if any).
     *
     * @see VirtualCurrencySettings
     * @see OfferWallListener
     */
    @JvmStatic
    @JvmOverloads
    fun start(
        activity: Activity,
        appId: String,
        offerWallListener: OfferWallListener,
        disableAdvertisingId: Boolean = false,
        virtualCurrencySettings: VirtualCurrencySettings? = null
    ) {
        // Repeated start calls are ignored once the flag is set.
        if (isStarted) return

        val components = Framework.components

        components.activityProvider.setStartingActivity(activity)

        // Start SDK
        val hasToken = virtualCurrencySettings?.token.isNullOrEmpty().not()
        components.startOptions.set(OfferWallStartOptions(appId, hasToken, disableAdvertisingId))
        // The started flag is set before the stored consents are replayed, so the
        // setConsent/removeConsent calls below take their started path and apply the consent
        // instead of storing it again.
        _isStarted.compareAndSet(false, true)
        // Check valid Consents set before starting SDK
        ccpaConsent?.let {
            if (it.clearConsentOnInit) removeConsent(OfferWallPrivacyStandard.CCPA)
            else setConsent(it)
        }
        gdprConsent?.let {
            if (it.clearConsentOnInit) removeConsent(OfferWallPrivacyStandard.GDPR)
            else setConsent(it)
        }

        // Set callbacks

        // Set Offer Wall Listener
        components.offerWallListener.set(offerWallListener)

        // Set Virtual Currency Listener
        virtualCurrencySettings?.let {
            components.virtualCurrencyListener.set(it.virtualCurrencyListener)
        }

        // Start the Fyber SDK
        try {
            val fyber = Fyber.with(appId, activity)
            virtualCurrencySettings?.let {
                fyber.withSecurityToken(it.token)
            }
            if (disableAdvertisingId) {
                fyber.withoutAdId()
            }
            // A userId set before start is handed to the Fyber builder here rather than through
            // the setter.
            pendingUserId?.let {
                fyber.withUserId(it)
            }
            fyber.start()

            // Fetch the config that decides whether the ODT id is retrieved
            val executor = components.sdkExecutor
            val configs = Fyber.getConfigs()
            val configsUrl = FyberBaseUrlProvider.getBaseUrl("configs")
            // The config request carries the userId and enables location detection.
            val configRequest = RequestUrlBuilder(configsUrl, configs.userSettings).apply {
                autoLocationDetection = true
                sendUserId = true
            }
            val configFetchFuture = OfferWallConfigLoader.load(configs, executor, configRequest)
            // The listener runs on the SDK executor, not the caller's thread. By default the
            // config request is abandoned after 5000 ms.
            configFetchFuture.withTimeout(executor, odtConfigTimeoutInMs, TimeUnit.MILLISECONDS).addListener(
                SettableFuture.Listener { result: OfferWallConfig?, throwable: Throwable? ->
                    if (result != null) {
                        // The section defaults to enabled, so a config without a "one_dt_id"
                        // section or "enabled" key still retrieves the ODT id.
                        val odtIdRetrievalEnabled =
                            result.get("one_dt_id", ConfigSection(null)).get("enabled", true)
                        if (odtIdRetrievalEnabled) {
                            Framework.components.odtIdManager.retrieveOdtId(AdProduct.OFFERWALL)
                        } else {
                            FyberLogger.d(TAG, "Odt Id retrieval is disabled")
                        }
                    }
                    // A timeout is treated as transient and still triggers ODT id retrieval. Any
                    // other failure with no result skips retrieval entirely.
                    if (throwable.isTransientFailureTimeout()) {
                        Framework.components.odtIdManager.retrieveOdtId(AdProduct.OFFERWALL)
                    }
                },
                executor
            )

            components.ofwAnalyticsReporter.reportStart()

        } catch (e: IllegalArgumentException) {
            _isStarted.set(false)
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            val stackTrace = writer.buffer.toString()
            Log.e(
                TAG,
                """SDK did not start. You won't be able to show the Offer Wall nor request Virtual Currency: 
                    |$stackTrace""".trimMargin()
            )
        }
    }

    /**
     * Shows the Offer Wall to your users.
     *
     * @param showOptions - The specific Offer Wall settings to set (if any).
     * @param placementId - An optional placementId associated with the specific placement.
     *
     * @see ShowOptions
     */
    @JvmStatic
    @JvmOverloads
    fun show(
        showOptions: ShowOptions = ShowOptions(),
        placementId: String? = null
    ) {
        // Calling show before start does nothing and notifies no listener.
        if (!isStarted) return

        val components = Framework.components

        val clockHelper = components.dateProvider
        val offerWallListener = components.offerWallListener
        val analyticsReporter = components.ofwAnalyticsReporter
        val contextReference = components.activityProvider
        val showHandler = OfferWallShowHandler(
            clockHelper,
            offerWallListener,
            analyticsReporter,
            contextReference,
            components.odtIdManager
        )

        // The ODT id is read at show time and may still be empty if retrieval has not finished. An
        // empty id is reported as absent and the "one_dtid" parameter is omitted.
        val odtId = OdtIdStore.odtId.id
        analyticsReporter.reportShowRequest(showOptions, placementId, odtId.isNotEmpty())

        // The timestamp is taken here, before the request is made, and passed to the show
        // callback.
        val showCallback = OfferWallShowCallback(
            offerWallListener,
            analyticsReporter,
            clockHelper.currentTimeMillis,
            showOptions
        )

        OfferWallRequester.create(OfferWallRequestCallback(showCallback, placementId, showHandler)).run {
            placementId?.let { withPlacementId(it) }
            closeOnRedirect(showOptions.closeOnRedirect)
            addParameters(showOptions.customParams)
            if (odtId.isNotEmpty()) {
                addParameter("one_dtid", odtId)
            }
            request(contextReference.foregroundActivity)
        }
    }

    /**
     * Sets the Consent values for the Offer Wall to function with a specific privacy standard (if required).
     *
     * @param consent - The CCPA or GDPR consent wrapper for Android:
     *                  either [CCPA][OfferWallPrivacyStandard.CCPA] or [GDPR][OfferWallPrivacyStandard.GDPR]
     *
     * @see OfferWallPrivacyConsent
     * @see OfferWallPrivacyConsent.CCPA
     * @see OfferWallPrivacyConsent.GDPR
     */
    @JvmStatic
    fun setConsent(consent: OfferWallPrivacyConsent) {
        // Before start, consents are only buffered, one per standard, and a later call overwrites
        // an earlier one. Analytics is reported only once the SDK has started.
        if (!_isStarted.get()) {
            if (consent is OfferWallPrivacyConsent.CCPA) ccpaConsent = consent
            else if (consent is OfferWallPrivacyConsent.GDPR) gdprConsent = consent
            return
        }
        val components = Framework.components
        components.ofwAnalyticsReporter.reportConsent(consent)
        when (consent) {
            is OfferWallPrivacyConsent.CCPA -> User.setIabUsPrivacyString(
                consent.privacyString,
                components.activityProvider.applicationContext
            )
            is OfferWallPrivacyConsent.GDPR -> User.setGdprConsent(
                consent.consentGiven,
                components.activityProvider.applicationContext
            )
        }
    }

    /**
     * Clear the consent values for the specified privacy standard.
     *
     * @param privacyStandard - The [OfferWallPrivacyStandard] concerning the consent string that needs to be removed
     */
    @JvmStatic
    fun removeConsent(privacyStandard: OfferWallPrivacyStandard) {
        if (!_isStarted.get()) {
            when (privacyStandard) {
                // The buffered CCPA consent is dropped, so start() will not apply it. Nothing else
                // is cleared.
                OfferWallPrivacyStandard.CCPA -> {
                    ccpaConsent = null
                    FyberLogger.w(
                        TAG,
                        "CCPA string clearing is deprecated! No action performed."
                    )
                }
                // Before start, GDPR removal is stored as a consent object, so start() replays it
                // and clears the consent data once the SDK is running.
                OfferWallPrivacyStandard.GDPR -> gdprConsent = OfferWallPrivacyConsent.GDPR(false, true)
            }
            return
        }

        when (privacyStandard) {
            OfferWallPrivacyStandard.CCPA -> FyberLogger.w(
                TAG,
                "CCPA string clearing is deprecated! No action performed."
            )

            OfferWallPrivacyStandard.GDPR -> User.clearGdprConsentData(
                Framework.contextReference.applicationContext
            )

        }
    }

    /**
     * Requests Virtual Currency Rewards manually.
     *
     * @param options The object which defines the specific options set for this request
     */
    @JvmStatic
    @JvmOverloads
    fun requestCurrency(
        options: VirtualCurrencyRequestOptions = VirtualCurrencyRequestOptions()
    ) {
        // Calling requestCurrency before start does nothing and notifies no listener.
        if (!isStarted) return

        Framework.components.run {
            val clockHelper = dateProvider
            val listenerReference = virtualCurrencyListener
            val analyticsReporter = ofwAnalyticsReporter
            val foregroundActivity = activityProvider.foregroundActivity

            val responseHandler = VirtualCurrencyResponseHandler(
                listenerReference,
                analyticsReporter,
                clockHelper.currentTimeMillis
            )
            val virtualCurrencyRequestCallback = VirtualCurrencyRequestCallback(options, responseHandler)

            // The currency request is reported to analytics even when no foreground activity
            // exists and the request fails right away.
            analyticsReporter.reportCurrencyRequest(options)

            // With no foreground activity, the error is delivered through the request callback
            // instead of issuing a request.
            foregroundActivity?.let { activity ->
                VirtualCurrencyRequester.create(virtualCurrencyRequestCallback).run {
                    options.currencyId?.let { forCurrencyId(it) }
                    notifyUserOnReward(options.toastOnReward)
                    request(activity)
                }
            } ?: virtualCurrencyRequestCallback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE)

        }
    }

    /**
     * Sets the logging level for the Offer Wall SDK.
     *
     * @param level - The [LogLevel] to set for logging.
     *
     * @see LogLevel
     */
    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        val internalLogLevel = when (level) {
            LogLevel.VERBOSE -> FyberLogger.Level.VERBOSE
            LogLevel.DEBUG -> FyberLogger.Level.DEBUG
            LogLevel.INFO -> FyberLogger.Level.INFO
            LogLevel.WARNING -> FyberLogger.Level.WARNING
            LogLevel.ERROR -> FyberLogger.Level.ERROR
            LogLevel.OFF -> null
        }
        // OFF only disables logging and leaves the previous level in place, so a later non-OFF
        // call re-enables logging at the level it sets.
        if (internalLogLevel != null) {
            FyberLogger.enableLogging(true)
            FyberLogger.setLoggingLevel(internalLogLevel)
        } else {
            FyberLogger.enableLogging(false)
        }
    }
}
