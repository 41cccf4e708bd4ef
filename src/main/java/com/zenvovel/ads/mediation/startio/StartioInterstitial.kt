/*
 * Wraps a Start.io StartAppAd as an interstitial: load requests it in a mode taken from extras,
 * and show displays it once the SDK reports it ready. loadListener reports the load result and
 * displayListener reports display events, and both forward to the adapter's listener.
 * interstitialAd is set right after loadAd, so a show called before the load callback finds the ad
 * but returns while it is not ready.
 */
package com.zenvovel.ads.mediation.startio

import android.app.Activity
import android.content.Context
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.zenvovel.ads.AdError
import com.zenvovel.ads.mediation.InterstitialAdapter
import com.zenvovel.ads.models.Extras

/**
 * An [InterstitialAdapter] for providing Start.io Interstitial ads.
 */
internal class StartioInterstitial : InterstitialAdapter() {

    private var interstitialAd: StartAppAd? = null

    private val displayListener = object : AdDisplayListener {

        override fun adClicked(ad: Ad?) {
            logger.d("Interstitial clicked")
            listener?.onAdClicked()
        }

        override fun adDisplayed(ad: Ad?) {
            logger.d("Interstitial shown")
            // One display event yields both the shown and the impression callbacks, in that order.
            listener?.onAdShown()
            listener?.onAdImpression()
        }

        override fun adHidden(ad: Ad?) {
            logger.d("Interstitial dismissed")
            listener?.onAdDismissed()
        }

        override fun adNotDisplayed(ad: Ad?) {
            logger.d("Interstitial failed to show")
            listener?.onAdFailedToShow(AdError.RENDER_ERROR)
        }

    }

    private val loadListener = object : AdEventListener {

        override fun onFailedToReceiveAd(ad: Ad?) {
            logger.d("Interstitial failed to load")
            listener?.onAdFailedToLoad(AdError.NO_FILL)
        }

        override fun onReceiveAd(ad: Ad) {
            logger.d("Interstitial loaded")
            listener?.onAdLoaded()
        }

    }

    override suspend fun load(context: Context, extras: Extras) {
        // A second load is ignored while an ad is held, and destroy clears it so that a new ad can
        // be requested.
        if (interstitialAd != null) return

        StartioAdapter.initialize(context, extras)
        StartioUtils.update(context)

        // Without a mode in extras, the ad loads in AUTOMATIC mode.
        val adMode = StartioUtils.getAdMode(extras) ?: StartAppAd.AdMode.AUTOMATIC
        val adPreferences = StartioUtils.getAdPreferences(context, extras)

        logger.d("Loading interstitial with tag ${adPreferences.adTag} (adMode = ${adMode.name})")

        val interstitialAd = StartAppAd(context)
        interstitialAd.loadAd(adMode, adPreferences, loadListener)
        this.interstitialAd = interstitialAd
    }

    override fun show(activity: Activity) {
        // With no ad loaded, or with the ad not ready, show returns without any callback to the
        // listener.
        val interstitialAd = interstitialAd ?: return

        if (!interstitialAd.isReady) {
            return
        }

        logger.d("Showing interstitial ad")

        interstitialAd.showAd(displayListener)
    }

    override fun destroy() {
        interstitialAd = null
    }

}
