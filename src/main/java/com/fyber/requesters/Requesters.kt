/*
 * Turns wall and currency requests into back-end calls. Both requesters start from a
 * backEndRequest builder and answer SDK_NOT_STARTED while the configs still hold
 * UserSettings.EMPTY. The wall requester makes no network call: it builds the address into an
 * intent for OfferWallActivity. The currency requester fetches on the SDK executor, signs the
 * query when a security token is set, and posts the outcome to the main thread.
 */
package com.fyber.requesters

import android.app.Activity
import android.content.Intent
import android.os.*
import android.widget.Toast
import com.fyber.Fyber
import com.fyber.fairbid.*
import com.fyber.fairbid.ads.offerwall.*
import com.fyber.fairbid.internal.*
import com.fyber.utils.httpRequest
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

enum class RequestError(val description: String) {
    SDK_NOT_STARTED("SDK not started"),
    NULL_CONTEXT_REFERENCE("No foreground activity"),
    CONNECTION_ERROR("Back end not reached"),
    SERVER_ERROR("Refused by the back end")
}

private fun notStarted() = Fyber.getConfigs().userSettings === UserSettings.EMPTY

/** Hands the callback the intent that shows the wall. */
class OfferWallRequester private constructor(private val callback: OfferWallRequestCallback) {
    private val request = backEndRequest("ofw")
    private var closeOnRedirect = false

    fun withPlacementId(placementId: String) = addParameter("placement_id", placementId)
    fun closeOnRedirect(close: Boolean) = apply { closeOnRedirect = close }
    fun addParameters(parameters: Map<String, String>) = apply { parameters.forEach { (k, v) -> request.add(k, v) } }
    fun addParameter(key: String, value: String) = apply { request.add(key, value) }

    /**
     * The checks run in order, so a null activity before start is reported as SDK_NOT_STARTED.
     */
    fun request(activity: Activity?) = when {
        notStarted() -> callback.onRequestError(RequestError.SDK_NOT_STARTED)
        activity == null -> callback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE)
        else -> callback.onAdAvailable(
            Intent(activity, OfferWallActivity::class.java)
                .putExtra(OfferWallActivity.EXTRA_URL, request.build())
                .putExtra(OfferWallActivity.EXTRA_CLOSE_ON_REDIRECT, closeOnRedirect)
        )
    }

    companion object {
        fun create(callback: OfferWallRequestCallback) = OfferWallRequester(callback)
    }
}

/** Sends the signed currency request; answers on the main thread. */
class VirtualCurrencyRequester private constructor(private val callback: VirtualCurrencyRequestCallback) {
    private val request = backEndRequest("vcs")
    private var notifyUserOnReward = false

    fun forCurrencyId(currencyId: String) = apply { request.add("currency_id", currencyId) }
    fun notifyUserOnReward(notify: Boolean) = apply { notifyUserOnReward = notify }

    fun request(activity: Activity) {
        if (notStarted()) return callback.onRequestError(RequestError.SDK_NOT_STARTED)
        val token = Fyber.getConfigs().securityToken.orEmpty()
        val mainThread = Handler(Looper.getMainLooper())
        Framework.components.sdkExecutor.execute {
            val answer: () -> Unit = try {
                val url = request.build()
                // The signature is an HMAC over only the query after '?', appended as the last
                // parameter; a null or empty token sends the address unsigned.
                val (code, body) = httpRequest(if (token.isEmpty()) url else "$url&signature=${sign(url.substringAfter('?'), token)}")
                // The body is parsed before the status is checked, so an answer that is not JSON
                // ends as CONNECTION_ERROR whatever its status.
                val json = JSONObject(body)
                if (code != 200) {
                    { callback.onRequestError(RequestError.SERVER_ERROR, json.optString("message")) }
                } else {
                    val response = VirtualCurrencySuccessfulResponse(
                        json.getDouble("delta_of_coins"), json.getString("currency_id"),
                        json.getString("currency_name"), json.getString("latest_transaction_id")
                    );
                    {
                        // A zero or negative delta never toasts; with notify on, a delta of 5.0 in
                        // Gems shows "You earned 5.0 Gems".
                        if (notifyUserOnReward && response.deltaOfCoins > 0) Toast.makeText(activity.applicationContext,
                            "You earned ${response.deltaOfCoins} ${response.currencyName}", Toast.LENGTH_LONG).show()
                        callback.onSuccess(response)
                    }
                }
            } catch (e: Exception) {
                { callback.onRequestError(RequestError.CONNECTION_ERROR) }
            }
            // Each outcome is built as a lambda on the worker thread and runs only once posted, so
            // callbacks and the toast happen on the main thread.
            mainThread.post(answer)
        }
    }

    private fun sign(query: String, token: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(token.toByteArray(), "HmacSHA256"))
        // Hex-encodes the 32-byte MAC as 64 lowercase characters, two per byte.
        doFinal(query.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        fun create(callback: VirtualCurrencyRequestCallback) = VirtualCurrencyRequester(callback)
    }
}
