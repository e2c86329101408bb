package com.fyber.fairbid.ads

/** What start() was given, for the start report. */
data class OfferWallStartOptions(val appId: String, val hasToken: Boolean, val disableAdvertisingId: Boolean)
