/*
 * Wraps a Start.io StartAppAd as a rewarded video: load always requests REWARDED_VIDEO mode, and
 * show displays the ad once it is ready. Three listeners forward SDK events to the adapter's
 * listener: loadListener for the load result, displayListener for display events and videoListener
 * for completion, which is the only place a reward is granted. rewardedAd serves both as the
 * loaded ad and as the guard against repeat loads until destroy clears it.
 */
package com.zenvovel.ads.mediation.startio

import android.app.Activity
import android.content.Context
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener
import com.zenvovel.ads.AdError
import com.zenvovel.ads.mediation.RewardedAdapter
import com.zenvovel.ads.models.Extras
import com.zenvovel.ads.rewarded.models.Reward

/**
 * A [RewardedAdapter] for providing Start.io Rewarded ads.
 */
internal class StartioRewarded : RewardedAdapter() {

    private var rewardedAd: StartAppAd? = null

    private val displayListener = object : AdDisplayListener {

        override fun adClicked(ad: Ad?) {
            logger.d("Rewarded clicked")
            listener?.onAdClicked()
        }

        override fun adDisplayed(ad: Ad?) {
            logger.d("Rewarded shown")
            listener?.onAdShown()
            // Each display reports onAdShown followed by onAdImpression.
            listener?.onAdImpression()
        }

        override fun adHidden(ad: Ad?) {
            logger.d("Rewarded dismissed")
            listener?.onAdDismissed()
        }

        override fun adNotDisplayed(ad: Ad?) {
            logger.d("Rewarded failed to show")
            listener?.onAdFailedToShow(AdError.RENDER_ERROR)
        }

    }

    private val loadListener = object : AdEventListener {

        override fun onFailedToReceiveAd(ad: Ad?) {
            logger.d("Rewarded failed to load")
            // Every load failure maps to NO_FILL.
            listener?.onAdFailedToLoad(AdError.NO_FILL)
        }

        override fun onReceiveAd(ad: Ad) {
            logger.d("Rewarded loaded")
            listener?.onAdLoaded()
        }

    }

    private val videoListener = VideoListener {
        logger.d("Rewarded completed")
        // The reward is built with giveReward = true alone, for every completed video.
        val reward = Reward(giveReward = true)
        listener?.onAdCompleted(reward)
    }

    override suspend fun load(context: Context, extras: Extras) {
        if (rewardedAd != null) return

        StartioAdapter.initialize(context, extras)
        StartioUtils.update(context)

        val adPreferences = StartioUtils.getAdPreferences(context, extras)

        logger.d("Loading rewarded ad with tag ${adPreferences.adTag}")

        val rewardedAd = StartAppAd(context)
        // The video listener is attached before the load starts, so it is in place for any
        // completion event from this ad.
        rewardedAd.setVideoListener(videoListener)
        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, adPreferences, loadListener)
        this.rewardedAd = rewardedAd
    }

    override fun show(activity: Activity) {
        val rewardedAd = rewardedAd ?: return

        // If the ad is not ready, show returns silently, so the caller gets neither a shown nor a
        // failed-to-show callback.
        if (!rewardedAd.isReady) {
            return
        }

        logger.d("Showing rewarded ad")

        rewardedAd.showAd(displayListener)
    }

    override fun destroy() {
        rewardedAd = null
    }

}
