/*
 * Carries a wall show and a currency answer from the back end to the app's listeners. A wall
 * request's result goes to OfferWallRequestCallback, which passes the intent to
 * OfferWallShowHandler or the error to OfferWallShowCallback. The handler starts the wall, arms
 * its close hook and reports the show through the callback. Currency answers pass from
 * VirtualCurrencyRequestCallback to VirtualCurrencyResponseHandler. Listeners live in shared
 * AtomicReferences that are read at each call, so a null listener is skipped.
 */
package com.fyber.fairbid

import android.content.Intent
import com.fyber.fairbid.ads.offerwall.*
import com.fyber.fairbid.internal.*
import com.fyber.requesters.RequestError
import java.util.concurrent.atomic.AtomicReference

class OfferWallRequestCallback(
    private val showCallback: OfferWallShowCallback,
    private val placementId: String?,
    private val showHandler: OfferWallShowHandler
) {
    fun onAdAvailable(intent: Intent) = showHandler.show(intent, placementId, showCallback)
    fun onRequestError(error: RequestError) = showCallback.onShowError(placementId, error)
}

/** Starts the wall from the foreground activity; tells the listener when it closes. */
class OfferWallShowHandler(
    private val clock: DateProvider,
    private val listener: AtomicReference<OfferWallListener>,
    private val reporter: OfwAnalyticsReporter,
    private val activityProvider: ActivityProvider,
    odtIdManager: OdtIdManager
) {
    fun show(intent: Intent, placementId: String?, showCallback: OfferWallShowCallback) {
        // With no live foreground activity the wall cannot start, so the caller hears
        // NULL_CONTEXT_REFERENCE and no close hook is set.
        val activity = activityProvider.foregroundActivity
            ?: return showCallback.onShowError(placementId, RequestError.NULL_CONTEXT_REFERENCE)
        val shownAt = clock.currentTimeMillis
        // The hook is one shared slot, set just before the wall starts; it reports how long the
        // wall was open, e.g. shown at 1000 ms and closed at 4000 ms gives shown_ms 3000.
        OfferWallActivity.onClose = {
            reporter.report("close", "placement_id" to placementId, "shown_ms" to clock.currentTimeMillis - shownAt)
            listener.get()?.onClose(placementId)
        }
        activity.startActivity(intent)
        showCallback.onShow(placementId)
    }
}

class OfferWallShowCallback(
    private val listener: AtomicReference<OfferWallListener>,
    private val reporter: OfwAnalyticsReporter,
    private val requestTime: Long,
    private val showOptions: ShowOptions
) {
    fun onShow(placementId: String?) {
        val latency = Framework.components.dateProvider.currentTimeMillis - requestTime
        reporter.report("show", "placement_id" to placementId, "latency_ms" to latency, "close_on_redirect" to showOptions.closeOnRedirect)
        listener.get()?.onShow(placementId)
    }

    fun onShowError(placementId: String?, error: RequestError) {
        reporter.report("show_error", "placement_id" to placementId, "error" to error.name)
        listener.get()?.onShowError(placementId, error)
    }
}

class VirtualCurrencyRequestCallback(
    private val options: VirtualCurrencyRequestOptions,
    private val responseHandler: VirtualCurrencyResponseHandler
) {
    fun onSuccess(response: VirtualCurrencySuccessfulResponse) = responseHandler.deliver(response, null)

    /**
     * Without a message the error's description is used, e.g. SDK_NOT_STARTED gives "SDK not
     * started".
     */
    fun onRequestError(error: RequestError, message: String? = error.description) =
        responseHandler.deliver(null, VirtualCurrencyErrorResponse(error, message, options.currencyId))
}

class VirtualCurrencyResponseHandler(
    private val listener: AtomicReference<VirtualCurrencyListener>,
    private val reporter: OfwAnalyticsReporter,
    private val requestTime: Long
) {
    /**
     * One of the two is expected to be non-null; the report carries the error's name, or null on
     * success.
     */
    fun deliver(success: VirtualCurrencySuccessfulResponse?, error: VirtualCurrencyErrorResponse?) {
        val latency = Framework.components.dateProvider.currentTimeMillis - requestTime
        reporter.report("currency_response", "error" to error?.error?.name, "latency_ms" to latency)
        success?.let { listener.get()?.onVirtualCurrencySuccess(it) }
        error?.let { listener.get()?.onVirtualCurrencyError(it) }
    }
}
