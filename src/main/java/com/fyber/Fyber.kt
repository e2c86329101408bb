/*
 * Keeps the started configuration as one immutable Configs snapshot in a volatile field, so
 * readers see either the whole old snapshot or the whole new one. The Builder gathers the app id,
 * token, ad id choice and user id, and start() swaps them in with a single write. Until then
 * userSettings is UserSettings.EMPTY, which requesters compare by identity to detect that the SDK
 * has not started.
 */
package com.fyber

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.UserSettings

/** Starts the SDK and holds its configuration. */
object Fyber {
    class Configs(val appId: String?, val securityToken: String?, val withoutAdId: Boolean, val userSettings: UserSettings)

    @VisibleForTesting
    @Volatile
    internal var configs = Configs(null, null, false, UserSettings.EMPTY)

    fun getConfigs() = configs

    /** @throws IllegalArgumentException when [appId] is empty. */
    fun with(appId: String, activity: Activity): Builder {
        require(appId.isNotEmpty()) { "The app id must not be empty" }
        return Builder(appId)
    }

    class Builder internal constructor(private val appId: String) {
        private var token: String? = null
        private var withoutAdId = false
        private var userId: String? = null

        fun withSecurityToken(token: String?) = apply { this.token = token }
        fun withoutAdId() = apply { withoutAdId = true }
        fun withUserId(userId: String) = apply { this.userId = userId }
        /**
         * Always builds a fresh UserSettings, even for a null user id, so the identity check
         * against EMPTY sees the SDK as started.
         */
        fun start() { configs = Configs(appId, token, withoutAdId, UserSettings(userId)) }
    }
}
