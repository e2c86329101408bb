/*
 * Models the two consent kinds as a sealed class, so a when over them needs no else branch; the
 * enum names the same two standards for removal.
 */
package com.fyber.fairbid.sdk.privacy

/** A consent; with [clearConsentOnInit], start() removes it instead. */
sealed class OfferWallPrivacyConsent(val clearConsentOnInit: Boolean) {
    class CCPA(val privacyString: String, clearConsentOnInit: Boolean = false) : OfferWallPrivacyConsent(clearConsentOnInit)
    class GDPR(val consentGiven: Boolean, clearConsentOnInit: Boolean = false) : OfferWallPrivacyConsent(clearConsentOnInit)
}

enum class OfferWallPrivacyStandard { CCPA, GDPR }
