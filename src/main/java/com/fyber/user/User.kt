/*
 * Stores consents as string preferences in one private file and returns every stored entry as
 * request parameters, so whatever is stored, e.g. gdpr_consent=1 or us_privacy=1YNN, is added to
 * each address built afterwards.
 */
package com.fyber.user

import android.content.Context

/** Privacy consents, kept in the app's preferences. */
object User {
    private fun prefs(context: Context) = context.getSharedPreferences("fyber_user", Context.MODE_PRIVATE)

    fun setIabUsPrivacyString(privacyString: String, context: Context) =
        prefs(context).edit().putString("us_privacy", privacyString).apply()

    fun setGdprConsent(consentGiven: Boolean, context: Context) =
        prefs(context).edit().putString("gdpr_consent", if (consentGiven) "1" else "0").apply()

    fun clearGdprConsentData(context: Context) = prefs(context).edit().remove("gdpr_consent").apply()

    internal fun consentParameters(context: Context): Map<String, String> =
        prefs(context).all.mapValues { it.value.toString() }
}
