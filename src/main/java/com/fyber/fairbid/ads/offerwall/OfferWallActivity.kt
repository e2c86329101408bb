/*
 * Hosts the wall page in a WebView with JavaScript enabled, loaded from the address in the intent.
 * Links on the same authority stay in the WebView; any other link goes to the system and, with
 * close-on-redirect, also ends the activity. A finishing destroy runs the shared onClose hook
 * once.
 */
package com.fyber.fairbid.ads.offerwall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.*

/** Shows the wall's page; an address off the wall opens outside it (and closes it, if asked). */
class OfferWallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val closeOnRedirect = intent.getBooleanExtra(EXTRA_CLOSE_ON_REDIRECT, false)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, address: String): Boolean {
                if (Uri.parse(address).authority == Uri.parse(url).authority) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address))) }
                if (closeOnRedirect) finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a finishing destroy counts, not a configuration change; clearing the hook keeps a
        // second destroy silent.
        if (isFinishing) onClose?.invoke().also { onClose = null }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_CLOSE_ON_REDIRECT = "close_on_redirect"

        @Volatile internal var onClose: (() -> Unit)? = null
    }
}
