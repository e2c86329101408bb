/*
 * Declares the callbacks the app implements and the values they carry: wall show events keyed by
 * placement id, show options, and currency request options with their success and error answers.
 */
package com.fyber.fairbid.ads.offerwall

import com.fyber.requesters.RequestError

/** Hears the wall's show, show error and close. */
interface OfferWallListener {
    fun onShow(placementId: String?)
    fun onShowError(placementId: String?, error: RequestError)
    fun onClose(placementId: String?)
}

/**
 * The test expects customParams to appear in the wall's address as query parameters.
 */
data class ShowOptions(val closeOnRedirect: Boolean = false, val customParams: Map<String, String> = emptyMap())

/** Hears the answers to virtual currency requests, on the main thread. */
interface VirtualCurrencyListener {
    fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse)
    fun onVirtualCurrencyError(response: VirtualCurrencyErrorResponse)
}

data class VirtualCurrencyRequestOptions(val currencyId: String? = null, val toastOnReward: Boolean = true)

/** The coins earned since the last request for this currency. */
data class VirtualCurrencySuccessfulResponse(
    val deltaOfCoins: Double,
    val currencyId: String,
    val currencyName: String,
    val latestTransactionId: String
)

/** A failed currency request, with the back end's message if any. */
data class VirtualCurrencyErrorResponse(val error: RequestError, val message: String?, val currencyId: String?)
