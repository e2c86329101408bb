/*
 * Builds back-end request addresses and loads the wall's remote config. RequestUrlBuilder merges
 * the started configs, the user id, stored consents and caller parameters into one encoded query.
 * OfferWallConfigLoader fetches that address on an executor and completes a SettableFuture with a
 * ConfigSection over the JSON, whose get returns nested objects as sections and falls back to a
 * default.
 */
package com.fyber.fairbid

import com.fyber.Fyber
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Framework
import com.fyber.user.User
import com.fyber.utils.httpRequest
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executor

/** The user's settings; [EMPTY] until the SDK starts. */
class UserSettings(@Volatile var userId: String? = null) {
    companion object {
        /**
         * Requesters compare against this instance by identity to tell whether the SDK has
         * started.
         */
        val EMPTY = UserSettings()
    }
}

enum class AdProduct { OFFERWALL }

object OdtIdStore {
    class OdtId(@Volatile var id: String)

    val odtId = OdtId("")
}

/** Builds a request address: app id, uid when [sendUserId], stored consents, flags. */
class RequestUrlBuilder(private val baseUrl: String, private val userSettings: UserSettings) {
    var autoLocationDetection = false
    var sendUserId = false
    private val parameters = linkedMapOf<String, String>()

    fun add(key: String, value: String?) = apply { if (value != null) parameters[key] = value }

    fun build(): String {
        val configs = Fyber.getConfigs()
        val all = linkedMapOf("appid" to configs.appId.orEmpty())
        if (sendUserId) userSettings.userId?.let { all["uid"] = it }
        all.putAll(User.consentParameters(Framework.contextReference.applicationContext))
        if (autoLocationDetection) all["auto_location_detection"] = "true"
        if (configs.withoutAdId) all["ad_id_disabled"] = "true"
        // Caller parameters go in last, so a repeated key overwrites the earlier value in place:
        // add("appid", "x") gives appid=x, still in first position.
        all.putAll(parameters)
        return baseUrl + "?" + all.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }
}

/** [get] gives a value, a nested section, or the default when absent. */
open class ConfigSection(private val json: JSONObject?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = when (val value = json?.opt(key)) {
        null -> default
        is JSONObject -> ConfigSection(value) as T
        else -> value as T
    }
}

class OfferWallConfig(json: JSONObject) : ConfigSection(json)

object OfferWallConfigLoader {
    fun load(configs: Fyber.Configs, executor: Executor, request: RequestUrlBuilder) = SettableFuture<OfferWallConfig>().also {
        executor.execute {
            try {
                val (code, body) = httpRequest(request.build())
                if (code != 200) throw IOException("HTTP $code")
                it.set(OfferWallConfig(JSONObject(body)))
            } catch (e: Exception) {
                it.setException(e)
            }
        }
    }
}
