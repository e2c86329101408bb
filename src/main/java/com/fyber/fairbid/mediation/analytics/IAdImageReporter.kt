/*
 * Declares the calls for requesting a screenshot of a shown ad. Each call takes a delay, capture
 * settings, the network adapter and the placement show. Banners pass the ad's view, while
 * fullscreen ads pass either an ActivityProvider or an Activity. No state or call order is defined
 * here, so implementations decide how the delay and settings are applied.
 */
package com.fyber.fairbid.mediation.analytics

import android.app.Activity
import android.view.View
import com.fyber.fairbid.al
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.jj
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.zk

interface IAdImageReporter {

    /**
     * Banner variant: the view to capture is passed in directly, so no activity or ad type is
     * involved.
     */
    fun fireBannerAdScreenshotCaptureWithDelay(
            adapter: NetworkAdapter,
            view: View,
            screenshotFormat: zk,
            quality: Int,
            shortestEdge: Int,
            screenshotTrigger: al,
            placementShow: jj,
            delay: Long,
    )

    /**
     * Fullscreen variant that gets its activity through an ActivityProvider rather than receiving
     * it, with adType naming the fullscreen format.
     */
    fun fireFullscreenAdScreenshotCaptureWithDelay(
            activityProvider: ActivityProvider,
            adapter: NetworkAdapter,
            adType: Constants.AdType,
            screenshotFormat: zk,
            quality: Int,
            shortestEdge: Int,
            screenshotTrigger: al,
            placementShow: jj,
            delay: Long,
    )

    /**
     * Overload for callers that already hold the Activity; its other parameters match the
     * ActivityProvider form.
     */
    fun fireFullscreenAdScreenshotCaptureWithDelay(
            activity: Activity,
            adapter: NetworkAdapter,
            adType: Constants.AdType,
            screenshotFormat: zk,
            quality: Int,
            shortestEdge: Int,
            screenshotTrigger: al,
            placementShow: jj,
            delay: Long,
    )

}
